package br.pessoal.cifra;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import br.pessoal.cifra.push.CifraWidget;
import br.pessoal.cifra.push.PushService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.R;

/**
 * The host run: does the part of Tauri's runtime and of the system for MainActivity, one line of
 * the file named by -Dlines at a time (see README). Tests call its helpers too.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (Plugin plugin : activity.plugins()) {
            plugin.eventListener = (name, data) -> System.out.println("  event " + name + " " + data);
        }
        for (String raw : Files.readAllLines(Paths.get(System.getProperty("lines")))) {
            String line = raw.trim().replace("$TODAY", LocalDate.now().toString());
            String[] words = line.split(" ", 3);
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            String json = line.substring(words[0].length()).trim();
            System.out.println("> " + line);
            switch (words[0]) {
                case "push":
                case "fs":
                    Plugin plugin = words[0].equals("push") ? activity.pushPlugin : activity.fsPlugin;
                    try {
                        Invoke invoke = call(plugin, words[1], words.length > 2 ? words[2] : "{}");
                        System.out.println(invoke.resolved != null ? "  resolved " + invoke.resolved
                            : invoke.rejected != null ? "  rejected " + invoke.rejected : "  no answer");
                    } catch (Exception error) {
                        System.out.println("  failed " + error);
                    }
                    break;
                case "intent":
                    controller.newIntent(withExtras(new Intent(activity, MainActivity.class), json));
                    break;
                case "message":
                    deliver(withExtras(new Intent(activity, PushService.class), json));
                    for (StatusBarNotification shown : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
                        System.out.println("  notification " + shown.getId() + " channel=" + shown.getNotification().getChannelId()
                            + " title=" + shown.getNotification().extras.getCharSequence("android.title")
                            + " text=" + shown.getNotification().extras.getCharSequence("android.text")
                            + " bigText=" + shown.getNotification().extras.getCharSequence("android.bigText")
                            + " route=" + shadowOf(shown.getNotification().contentIntent).getSavedIntent().getStringExtra("route"));
                    }
                    break;
                case "widget":
                    View view = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(placeWidget(activity));
                    for (int id : new int[] {R.id.widget_label, R.id.widget_value, R.id.widget_line1, R.id.widget_line2, R.id.widget_stamp}) {
                        System.out.println("  " + activity.getResources().getResourceEntryName(id) + " = "
                            + ((TextView) view.findViewById(id)).getText());
                    }
                    break;
                default:
                    System.out.println("  unknown line");
            }
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("  activity " + started.getAction() + " data=" + started.getData()
                    + " type=" + started.getType() + " flags=0x" + Integer.toHexString(started.getFlags()));
            }
        }
    }

    /** Calls a @Command method and waits, running the main looper, until it resolves or rejects. */
    public static Invoke call(Plugin plugin, String command, String json) throws Exception {
        Invoke invoke = new Invoke(json);
        Method method = plugin.getClass().getMethod(command, Invoke.class);
        if (!method.isAnnotationPresent(Command.class)) throw new IllegalArgumentException(command);
        try {
            method.invoke(plugin, invoke);
        } catch (InvocationTargetException error) {
            throw (Exception) error.getCause();
        }
        long limit = System.currentTimeMillis() + 10_000;
        while (invoke.resolved == null && invoke.rejected == null && System.currentTimeMillis() < limit) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return invoke;
    }

    public static Intent withExtras(Intent intent, String json) throws Exception {
        JSONObject extras = new JSONObject(json);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, extras.getString(key));
        }
        return intent;
    }

    /** Delivers a push message as the FCM stand-in does: the intent's extras are the message. */
    public static void deliver(Intent message) {
        Robolectric.buildService(PushService.class, message).create().startCommand(0, 1);
    }

    /** Places one CifraWidget on the home screen unless one is placed; returns its id. */
    public static int placeWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] placed = manager.getAppWidgetIds(new ComponentName(context, CifraWidget.class));
        return placed.length > 0 ? placed[0] : shadowOf(manager).createWidget(CifraWidget.class, R.layout.cifra_widget);
    }
}
