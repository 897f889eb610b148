// Stand-in for Tauri's Android plugin API, which is not served: only what this app's plug-ins use.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.function.BiConsumer;

public abstract class Plugin {
    // Set by the host to receive the events that the plug-in triggers.
    public volatile BiConsumer<String, JSObject> eventListener;

    /**
     * The activity is dropped here; Tauri's Plugin keeps it.
     */
    public Plugin(Activity activity) {
    }

    public void load(WebView webView) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void trigger(String event, JSObject data) {
        BiConsumer<String, JSObject> listener = eventListener;
        if (listener != null) listener.accept(event, data);
    }
}
