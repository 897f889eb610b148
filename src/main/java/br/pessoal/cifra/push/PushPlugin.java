/*
 * Exposes Tauri commands to the web UI for the app's Android side: fetching the FCM token, handing
 * over a route delivered by a notification, checking and opening the permission to install
 * packages, downloading and installing an update, and saving widget data. A route arrives through
 * onNewIntent, is parked in the static pendingRoute and announced with a "route" event, and the UI
 * then calls takeRoute to read it once. Downloading runs on its own thread, while installing is a
 * separate command. Each command answers its Invoke with resolve or reject, and reject reasons are
 * short codes or exception messages.
 */
package br.pessoal.cifra.push;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.LinkedHashMap;

import unnamed.FirebaseHolder;
import unnamed.InstallException;
import unnamed.InvokeCallback;
import unnamed.KeyValue;
import unnamed.Maps;
import unnamed.PluginInit;
import unnamed.TaskHandle;
import unnamed.TaskListener;
import unnamed.TaskSource;
import unnamed.Tasks;
import unnamed.Threads;
import unnamed.TokenRunnable;
import unnamed.UpdateDownloader;
import unnamed.Updater;
import unnamed.WidgetHelper;

/**
 * Plugin do Tauri: token do FCM, rota vinda de notificações, atualização do
 * app e dados do widget.
 */
@TauriPlugin
public final class PushPlugin extends Plugin {
    // Rota pendente entregue por notificação; consumida uma vez via takeRoute.
    public static volatile String pendingRoute;

    /**
     * The host activity, used as the Context for package queries, for starting the settings screen
     * and for the widget and install helpers.
     */
    public final Activity activity;

    public PushPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public final void load(WebView webView) {
        // PushService calls the same routine with its own context.
        PluginInit.init(activity);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // The extra is put on the launch intent by PushService. Removing it stops the same intent
        // from handing the route over a second time. A newer route overwrites one the UI has not
        // taken yet.
        String route = intent.getStringExtra("route");
        if (route != null) {
            pendingRoute = route;
            intent.removeExtra("route");
            // Avisa a UI de que há uma rota pendente.
            trigger("route", new JSObject());
        }
    }

    @Command
    public final void getToken(Invoke invoke) {
        try {
            FirebaseMessaging messaging;
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance(FirebaseHolder.app());
            }
            // Pede o token do FCM; o resultado chega ao invoke na main thread.
            TaskHandle task;
            // When the messaging config reports the API disabled, an already failed task is used,
            // so the same listener path below handles that failure.
            if (messaging.config.isApiDisabled()) {
                task = Tasks.forException(new IllegalStateException("API disabled. Please use {@link #register()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."));
            } else {
                TaskSource source = new TaskSource();
                // Otherwise the token fetch runs on the messaging executor and completes the task
                // of this task source.
                messaging.executor.execute(new TokenRunnable(7, messaging, source));
                task = source.task;
            }
            task.listenerQueue.add(new TaskListener(Threads.MAIN, new InvokeCallback(5, invoke)));
            task.notifyListeners();
        } catch (Exception error) {
            // Firebase não inicializado ou indisponível.
            String message = error.getMessage();
            // Only exceptions thrown while getting the instance or starting the fetch land here.
            // They reject with their message, or with the fixed text when the message is null.
            // Failures of the fetch itself travel through the task instead.
            invoke.reject(message != null ? message : "Firebase não configurado neste app", null);
        }
    }

    @Command
    public final void canInstallUpdate(Invoke invoke) {
        JSObject result = new JSObject();
        // Below Android 8.0 (API 26) there is no per-app install permission, so the result is
        // always true. From API 26 on, it reflects whether this app may request package installs.
        result.put("allowed", Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || activity.getPackageManager().canRequestPackageInstalls());
        invoke.resolve(result);
    }

    @Command
    public final void downloadUpdate(Invoke invoke) {
        UpdateArgs args = invoke.jsonMapper.readValue(UpdateArgs.class, invoke.argsJson);
        String url = args.getUrl();
        String sha256 = args.getSha256();
        // Both url and sha256 are required, and the code "args" is returned when either is
        // missing. size is not checked and only reaches the downloader inside args.
        if (url == null || sha256 == null) {
            invoke.reject("args", null);
            return;
        }
        // O download roda fora da main thread e responde ao invoke ao terminar.
        new Thread(new UpdateDownloader(this, url, sha256, args, invoke)).start();
    }

    @Command
    public final void installUpdate(Invoke invoke) {
        try {
            // An InstallException's reason becomes the reject message. Any other exception rejects
            // with "install".
            Updater.install(activity);
            invoke.resolve(new JSObject());
        } catch (InstallException error) {
            invoke.reject(error.reason, null);
        } catch (Exception error) {
            invoke.reject("install", null);
        }
    }

    @Command
    public final void updateWidget(Invoke invoke) {
        try {
            // Seven fixed keys are copied into an insertion-ordered map, so it keeps the order
            // day, label, value, tone, line1, line2, updated. Fields that were never set are
            // stored as null values.
            KeyValue[] entries = new KeyValue[7];
            WidgetArgs a = invoke.jsonMapper.readValue(WidgetArgs.class, invoke.argsJson);
            int companion = CifraWidget.COMPANION;
            entries[0] = new KeyValue("day", a.getDay());
            entries[1] = new KeyValue("label", a.getLabel());
            entries[2] = new KeyValue("value", a.getValue());
            entries[3] = new KeyValue("tone", a.getTone());
            entries[4] = new KeyValue("line1", a.getLine1());
            entries[5] = new KeyValue("line2", a.getLine2());
            entries[6] = new KeyValue("updated", a.getUpdated());
            LinkedHashMap<String, String> map = new LinkedHashMap<>(Maps.capacity(entries.length));
            for (KeyValue entry : entries) {
                map.put(entry.first, entry.second);
            }
            // onUpdate in CifraWidget goes through the same WidgetHelper, so data saved here is
            // what later widget updates draw.
            WidgetHelper.saveAndRefresh(activity, map);
            invoke.resolve(new JSObject());
        } catch (Exception error) {
            String message = error.getMessage();
            invoke.reject(message != null ? message : "Widget indisponível", null);
        }
    }

    @Command
    public final void takeRoute(Invoke invoke) {
        JSObject result = new JSObject();
        // Reading and then clearing hands each route out once. A second call resolves an empty
        // object with no "route" key.
        String route = pendingRoute;
        pendingRoute = null;
        if (route != null) result.put("route", route);
        invoke.resolve(result);
    }

    @Command
    public final void openInstallSettings(Invoke invoke) {
        try {
            // The package: URI opens this app's own entry in the screen for allowing installs from
            // unknown sources. Any failure to start it rejects with "settings".
            activity.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
            invoke.resolve(new JSObject());
        } catch (Exception error) {
            invoke.reject("settings", null);
        }
    }

}
