/*
 * Routes Firebase messages. A "shield_sync" data message goes to ShieldPush, and any other message
 * is parsed as an update notice and shown through PushUpdates. An app update can also schedule
 * AppUpdater. A token change is reported to both push paths.
 */
package com.brivino.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Receives update notices and shield sync pushes. */
public final class HubMessagingService extends FirebaseMessagingService {
  @Override public void onMessageReceived(RemoteMessage message) {
    if ("shield_sync".equals(message.getData().get("kind"))) {
      // A shield sync is acted on only when it is a data-only message that was not sent to a
      // topic.
      if (message.getNotification() != null
          || message.getFrom() != null && message.getFrom().startsWith("/topics/")) {
        return;
      }
      ShieldPush.enqueue(this, message.getData().get("binding"),
          message.getData().get("ticket"), false);
      return;
    }
    // Title and body come from the notification when present, otherwise from the data payload.
    RemoteMessage.Notification visible = message.getNotification();
    try {
      UpdateNotice notice = UpdateNotice.parse(message.getData(),
          visible == null ? message.getData().get("title") : visible.getTitle(),
          visible == null ? message.getData().get("body") : visible.getBody());
      PushUpdates.notify(this, notice);
      // An update run is scheduled with no delay, and only for "app" notices when the user has
      // opted in.
      if (notice.kind.equals("app") && PushUpdates.optedIn(this)) {
        AppUpdater.schedule(this, false, 0L);
      }
    } catch (IllegalArgumentException ignored) {
      // Malformed metadata is ignored.
    }
  }

  /**
   * Both push registrations are told about a refreshed token.
   */
  @Override public void onNewToken(String token) {
    PushUpdates.tokenChanged(getApplicationContext());
    ShieldPush.reconcile(getApplicationContext(), true);
  }
}
