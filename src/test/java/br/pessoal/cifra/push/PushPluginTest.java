package br.pessoal.cifra.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import app.tauri.plugin.Invoke;

import br.pessoal.cifra.HostRun;
import br.pessoal.cifra.MainActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.FirebaseHolder;

@RunWith(RobolectricTestRunner.class)
public class PushPluginTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final File update = new File(activity.getCacheDir(), "updates/update.apk");

    private Invoke call(String command, String json) throws Exception {
        return HostRun.call(activity.pushPlugin, command, json);
    }

    private Invoke download(byte[] bytes, String sha256) throws Exception {
        File source = File.createTempFile("update", ".apk");
        Files.write(source.toPath(), bytes);
        return call("downloadUpdate", "{\"url\":\"" + source.toURI() + "\",\"sha256\":\"" + sha256 + "\",\"size\":3}");
    }

    @Test
    public void getTokenResolvesTheSameToken() throws Exception {
        String token = call("getToken", "{}").resolved.getString("token");
        assertFalse(token.isEmpty());
        assertEquals(token, call("getToken", "{}").resolved.getString("token"));
    }

    @Test
    public void getTokenRejectsWithoutFirebaseOrWithTheApiDisabled() throws Exception {
        FirebaseMessaging.getInstance(FirebaseHolder.app()).config.setApiDisabled(true);
        assertTrue(call("getToken", "{}").rejected.startsWith("API disabled."));
        FirebaseHolder.app = null;
        assertTrue(call("getToken", "{}").rejected.startsWith("Default FirebaseApp is not initialized"));
    }

    @Test
    public void downloadedUpdateOpensInTheInstaller() throws Exception {
        // SHA-256 of "abc".
        assertNotNull(download("abc".getBytes(), "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD").resolved);
        assertNotNull(call("installUpdate", "{}").resolved);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals("abc".getBytes(), in.readAllBytes());
        }
    }

    @Test
    public void badDownloadsRejectAndLeaveNoFile() throws Exception {
        assertEquals("sha256", download("abc".getBytes(), "00").rejected);
        assertFalse(update.exists());
        assertEquals("size", download("abcd".getBytes(), "88d4266fd4e6338d13b845fcf289579d209c897823b9217da3e161936f031589").rejected);
        assertFalse(update.exists());
        assertEquals("args", call("downloadUpdate", "{\"sha256\":\"00\"}").rejected);
        assertEquals("no_update", call("installUpdate", "{}").rejected);
    }

    @Test
    public void installPermissionAndSettings() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(call("canInstallUpdate", "{}").resolved.getBoolean("allowed"));
        assertNotNull(call("openInstallSettings", "{}").resolved);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:br.pessoal.cifra", settings.getDataString());
    }
}
