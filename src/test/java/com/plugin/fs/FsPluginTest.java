/*
 * Drives the fs plug-in's getFileDescriptor command on a MainActivity built by Robolectric,
 * passing JSON arguments through HostRun.call and reading what the command resolved or rejected.
 * An asset URI must be copied into the cache under _assets. A URI of the update provider must open
 * the file that Updater points to. A path with .. or a missing uri must fail.
 */
package com.plugin.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import br.pessoal.cifra.HostRun;
import br.pessoal.cifra.MainActivity;

import java.io.File;
import java.nio.file.Files;

import kotlin.UninitializedPropertyAccessException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Updater;

@RunWith(RobolectricTestRunner.class)
public class FsPluginTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private String fd(String uri) throws Exception {
        // Returns the resolved JSON as text, such as {"fd":42}, for a read-only open.
        return HostRun.call(activity.fsPlugin, "getFileDescriptor", "{\"uri\":\"" + uri + "\",\"mode\":\"r\"}").resolved.toString();
    }

    @Test
    public void assetIsCopiedIntoTheCache() throws Exception {
        assertTrue(fd("asset://localhost/hello.txt").matches("\\{\"fd\":\\d+\\}"));
        assertEquals("hello asset\n", new String(Files.readAllBytes(new File(activity.getCacheDir(), "_assets/hello.txt").toPath())));
    }

    @Test
    public void assetPathMayNotClimbOutOfTheCache() throws Exception {
        assertEquals("invalid asset path: ../x", HostRun.call(activity.fsPlugin, "getFileDescriptor",
            "{\"uri\":\"asset://localhost/../x\",\"mode\":\"r\"}").rejected);
    }

    @Test
    public void contentUriOfTheUpdateProvider() throws Exception {
        File update = Updater.updateFile(activity);
        update.getParentFile().mkdirs();
        Files.write(update.toPath(), new byte[] {1, 2});
        // The update file is written first, since opening it for reading needs it to exist.
        assertTrue(fd("content://br.pessoal.cifra.updates/updates/update.apk").matches("\\{\"fd\":\\d+\\}"));
    }

    @Test
    public void argumentsWithoutUriFail() {
        // A missing uri is not turned into a rejection: the exception escapes the call itself.
        assertThrows(UninitializedPropertyAccessException.class,
            () -> HostRun.call(activity.fsPlugin, "getFileDescriptor", "{\"mode\":\"r\"}"));
    }
}
