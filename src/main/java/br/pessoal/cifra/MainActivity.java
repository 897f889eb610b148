package br.pessoal.cifra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import app.tauri.plugin.Plugin;

import br.pessoal.cifra.push.PushPlugin;

import com.plugin.fs.FsPlugin;

/**
 * Launcher activity: does what Tauri's runtime does for this app's plug-ins.
 */
public class MainActivity extends Activity {
    public WebView webView;
    public PushPlugin pushPlugin;
    public FsPlugin fsPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        pushPlugin = new PushPlugin(this);
        fsPlugin = new FsPlugin(this);
        for (Plugin plugin : plugins()) {
            plugin.load(webView);
        }
        // The launch intent may carry a route from a notification or the widget.
        handIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handIntent(intent);
    }

    public Plugin[] plugins() {
        return new Plugin[] {pushPlugin, fsPlugin};
    }

    private void handIntent(Intent intent) {
        for (Plugin plugin : plugins()) {
            plugin.onNewIntent(intent);
        }
    }
}
