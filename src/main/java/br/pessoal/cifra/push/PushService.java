/*
 * Turns each incoming FCM message into a notification that reopens the app's launcher activity
 * when tapped. Title and body come from the message's notification block, built on demand from the
 * bundle, with the data fields as fallback. A message with no title anywhere is dropped, and a
 * missing body becomes empty. A data route rides on the launch intent as the "route" extra that
 * PushPlugin reads.
 */
package br.pessoal.cifra.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;

import unnamed.BigTextStyle;
import unnamed.MessagePayload;
import unnamed.NotificationBuilder;
import unnamed.NotificationParams;
import unnamed.Notifier;
import unnamed.PluginInit;
import unnamed.RemoteMessage;

/**
 * Recebe mensagens do FCM e exibe cada uma como notificação.
 *
 * Título e corpo vêm do bloco "notification" da mensagem, quando houver, ou
 * dos campos "title" e "body" dos dados.
 */
public final class PushService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage remote) {
        Bundle extras = remote.bundle;

        // O bloco "notification" é montado sob demanda a partir do bundle.
        if (remote.notification == null && NotificationParams.isNotification(extras)) {
            // The block is stored on the message, so the body lookup below finds it already built.
            remote.notification = new MessagePayload(new NotificationParams(extras));
        }
        MessagePayload payload = remote.notification;
        String title;
        if (payload == null || (title = payload.title) == null) {
            title = remote.getData().get("title");
            // With no title from either source, nothing is shown.
            if (title == null) return;
        }
        if (remote.notification == null && NotificationParams.isNotification(extras)) {
            remote.notification = new MessagePayload(new NotificationParams(extras));
        }
        MessagePayload bodyPayload = remote.notification;
        String body;
        if (bodyPayload == null || (body = bodyPayload.body) == null) {
            body = remote.getData().get("body");
            if (body == null) body = "";
        }

        // This is the same initialisation that PushPlugin runs on load, here given the service as
        // context.
        PluginInit.init(this);

        Intent launch = getPackageManager()
            .getLaunchIntentForPackage(getPackageName());
        // Without a launch intent for the package, no notification is posted.
        if (launch != null) {
            // SINGLE_TOP with CLEAR_TOP reuses a running launcher activity, which then receives
            // the intent through onNewIntent rather than a new instance being created.
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Rota vinda do push; o JS lê via takeRoute.
            String route = remote.getData().get("route");
            if (route != null) launch.putExtra("route", route);

            String messageId = extras.getString("google.message_id");
            if (messageId == null) {
                messageId = extras.getString("message_id");
            }
            // The message id is used, or the title when there is none, so a repeat of the same
            // message replaces its notification. For example, two pushes without an id and with
            // equal titles share one slot.
            int notificationId = (messageId == null ? title : messageId).hashCode();
            // Ícone monocromático, se existir no build; senão, o ícone do app.
            int icon = getResources().getIdentifier(
                "ic_launcher_monochrome", "mipmap", getPackageName());
            // getIdentifier returns 0 when no such resource exists.
            if (icon == 0) icon = getApplicationInfo().icon;
            // The notification id doubles as the request code, so notifications with different ids
            // keep separate PendingIntents. With the same id, UPDATE_CURRENT puts in the newest
            // extras, including the route. FLAG_IMMUTABLE is required on Android 12 and later.
            PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
                launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationBuilder builder = new NotificationBuilder(this, "cifra_news");
            builder.notification.icon = icon;
            builder.contentTitle = NotificationBuilder.ellipsize(title);
            builder.contentText = NotificationBuilder.ellipsize(body);
            BigTextStyle style = new BigTextStyle(0);
            style.bigText = NotificationBuilder.ellipsize(body);
            // The big-text style shows the full body when the notification is expanded.
            builder.setStyle(style);
            // Auto-cancel removes the notification once it is tapped.
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            builder.contentIntent = contentIntent;

            Notification notification = builder.build();
            try {
                new Notifier(this).show(notificationId, notification);
            } catch (SecurityException ignored) {
                // Sem permissão para exibir notificações.
            }
        }
    }
}
