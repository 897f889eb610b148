package com.plugin.fs;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.Closeables;
import unnamed.Strings;

@TauriPlugin
public final class FsPlugin extends Plugin {

    public final Activity activity;

    public FsPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command
    public final void getFileDescriptor(final Invoke invoke) throws IOException {
        GetFileDescriptorArgs args = invoke.jsonMapper.readValue(GetFileDescriptorArgs.class, invoke.argsJson);
        JSObject res = new JSObject();
        if (Strings.startsWith(args.getUri(), "asset://localhost/")) {
            // Assets are copied into the cache so that a real file descriptor can be opened.
            String assetPath = args.getUri().substring("asset://localhost/".length());
            File assetsCache = new File(activity.getCacheDir(), "_assets");
            File asset = new File(assetsCache, assetPath);
            String canonicalPath = asset.getCanonicalPath();
            // Keeps the target inside the assets cache directory.
            if (!canonicalPath.startsWith(assetsCache.getCanonicalPath() + File.separator)) {
                invoke.reject("invalid asset path: " + assetPath, null);
                return;
            }
            File parentFile = asset.getParentFile();
            if (parentFile != null) {
                // The result of mkdirs is ignored. A failure shows up when the output stream below
                // cannot be opened.
                parentFile.mkdirs();
            }
            // A missing asset throws IOException here, and it leaves the command through the
            // declared throws clause.
            InputStream assetStream = activity.getAssets().open(assetPath, AssetManager.ACCESS_BUFFER);
            try {
                // Passing false truncates any earlier copy, so the cached file is rewritten on
                // every call.
                FileOutputStream fileOutputStream = new FileOutputStream(asset, false);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = assetStream.read(buf)) > 0) {
                        fileOutputStream.write(buf, 0, len);
                    }
                } catch (Throwable error) {
                    // The output stream is closed with any close error attached as suppressed, and
                    // then the original error is rethrown. The success path closes it normally
                    // after the loop.
                    Closeables.closeSuppressed(fileOutputStream, error);
                    throw error;
                }
                fileOutputStream.close();
            } catch (Throwable error) {
                Closeables.closeSuppressed(assetStream, error);
                throw error;
            }
            assetStream.close();
            // parseMode accepts strings such as "r", "w", "rw" and "rwt", and throws
            // IllegalArgumentException for any other value.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(asset, ParcelFileDescriptor.parseMode(args.getMode()));
            // After detachFd, the ParcelFileDescriptor no longer closes the number it handed over.
            res.put("fd", pfd.detachFd());
            invoke.resolve(res);
            return;
        }
        AssetFileDescriptor assetFileDescriptor = activity.getContentResolver().openAssetFileDescriptor(Uri.parse(args.getUri()), args.getMode());
        Integer fd = null;
        if (assetFileDescriptor != null) {
            ParcelFileDescriptor parcelFileDescriptor = assetFileDescriptor.getParcelFileDescriptor();
            if (parcelFileDescriptor != null) {
                fd = parcelFileDescriptor.detachFd();
            }
        }
        // When the resolver returns no descriptor, fd stays null and the result carries a null
        // "fd".
        res.put("fd", fd);
        invoke.resolve(res);
    }
}
