/*
 * Checks under Robolectric how PushService turns a pushed message into a notification. deliver
 * puts a JSON payload into the extras of an intent aimed at PushService and hands it to
 * HostRun.deliver. It then returns the first active notification, or null when nothing was posted.
 * The tests cover a data-only message, one whose gcm.n keys carry a notification block, and one
 * without a usable title.
 */
package br.pessoal.cifra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import br.pessoal.cifra.HostRun;
import br.pessoal.cifra.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private Notification deliver(String json) throws Exception {
        HostRun.deliver(HostRun.withExtras(new Intent(app, PushService.class), json));
        return manager.getActiveNotifications().length == 0 ? null : manager.getActiveNotifications()[0].getNotification();
    }

    @Test
    public void dataMessageShowsANotificationThatOpensItsRoute() throws Exception {
        // The expected notification uses channel cifra_news and cancels itself when tapped.
        // Tapping it opens MainActivity with the route as an extra, and the channel must also be
        // registered with the manager.
        Notification shown = deliver("{\"title\":\"Alta\",\"body\":\"Dólar subiu\",\"route\":\"/cotacoes\",\"from\":\"fcm\"}");
        assertEquals("cifra_news", shown.getChannelId());
        assertEquals("Alta", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Dólar subiu", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/cotacoes", open.getStringExtra("route"));
        assertEquals("cifra_news", manager.getNotificationChannel("cifra_news").getId());
    }

    @Test
    public void notificationBlockGivesTitleAndBody() throws Exception {
        // With gcm.n.e set to 1, the gcm.n.title and gcm.n.body values win over the data title,
        // and the body is expected as big text.
        Notification shown = deliver("{\"gcm.n.e\":\"1\",\"gcm.n.title\":\"Bloco\",\"gcm.n.body\":\"Corpo\",\"title\":\"Dados\"}");
        assertEquals("Bloco", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Corpo", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void messageWithoutTitleShowsNothing() throws Exception {
        // A body alone posts nothing, and the gcm.notification.title key is not taken as a title.
        assertEquals(null, deliver("{\"body\":\"sem título\",\"gcm.notification.title\":\"ignorado\"}"));
    }
}
