/*
 * Turns incoming Firebase push messages into system notifications. It also starts the delivery
 * tracking service for tracking messages and stops it when the tracked order ends.
 * onMessageReceived reads the title, body, event id and an optional JSON card, and infers a kind
 * when the card lacks one. It picks a channel from that kind and has NotificationCards build a
 * text version, which it posts. It then fetches images and, if that notification is still active,
 * reposts it under the same tag and id with the picture.
 */
package com.fenvira.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public final class FenviRaMessagingService extends FirebaseMessagingService {
    /**
     * On Android 8 and later each spec row is id, visible name and raw sound name. An empty sound
     * name makes a quiet, low-importance channel, used here only for tracking. Android keeps the
     * sound and importance of a channel id that already exists, so changing a row's sound only
     * takes effect under a new id.
     */
    static void channel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String[][] specs = {
            {"fenvira_orders", "FenviRa messages", "normal_alert"},
            {"fenvira_general_v3", "General notifications", "normal_alert"},
            {"fenvira_promotion_v3", "Promotions", "normal_alert"},
            {"fenvira_rider_v3", "Rider delivery requests", "new_order_alert"},
            {"fenvira_vendor_v3", "Vendor new orders", "new_order_alert"},
            {"fenvira_arrival_v3", "Rider arrival", "rider_arrived_alert"},
            {"fenvira_tracking_v2", "Live delivery tracking", ""}
        };
        for (String[] spec : specs) {
            boolean silent = spec[2].isEmpty();
            NotificationChannel channel = new NotificationChannel(
                spec[0],
                spec[1],
                silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH
            );
            if (silent) {
                channel.setSound(null, null);
            } else {
                channel.setSound(
                    Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + spec[2]),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                );
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[] {0, 180, 100, 180});
            }
            manager.createNotificationChannel(channel);
        }
    }
    
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String title = message.getData().get("title");
        String text = message.getData().get("body");
        // The notification payload is consulted only when the data map has no title, and a message
        // with neither is dropped.
        if (title == null && message.getNotification() != null) {
            title = message.getNotification().getTitle();
            text = message.getNotification().getBody();
        }
        if (title == null) return;
        channel(this);
        String tag = message.getData().get("event_id");
        // The tag is also the notification tag, so messages without an event id share "fenvira"
        // and replace one another.
        if (tag == null) tag = "fenvira";
        JSONObject card;
        try {
            // A missing or unparsable card falls back to an empty object, so the opt lookups below
            // return their defaults.
            card = new JSONObject(message.getData().get("card"));
        } catch (Exception ignored) {
            card = new JSONObject();
        }
        String kind = card.optString("kind");
        String orderId = card.optString("order_id");
        // Without a card kind, the order id comes from a tag with three or more parts such as
        // "order:123:x", which yields "123". The kind comes from the title text. Both are written
        // back into the card so the builder sees them.
        if (kind.isEmpty()) {
            String[] parts = tag.split(":");
            if (parts.length > 2 && ("order".equals(parts[0]) || "offer".equals(parts[0]) || "new-order".equals(parts[0]))) orderId = parts[1];
            if (title.toLowerCase().contains("delivery request")) kind = "rider";
            else if (title.toLowerCase().contains("new fenvira order")) kind = "vendor";
            else if ("Rider arrived".equals(title)) kind = "arrival";
            else kind = "general";
            try { card.put("kind", kind).put("order_id", orderId); } catch (Exception ignored) {}
        }
        // Tracking is reached only through an explicit card kind, since the inference above never
        // yields it. Such high-priority messages with an order id start the service instead of
        // posting a notification.
        if ("tracking".equals(kind) && !orderId.isEmpty() && message.getPriority() == RemoteMessage.PRIORITY_HIGH) {
            DeliveryTrackingService.start(this, orderId);
            return;
        }
        // This stop and the tracking start above run before the user's enabled setting is checked.
        if (("Item delivered".equals(title) || "Order cancelled".equals(title))
                && orderId.equals(getSharedPreferences("fenvira_tracking", MODE_PRIVATE).getString("order", ""))) {
            stopService(new Intent(this, DeliveryTrackingService.class));
        }
        android.content.SharedPreferences prefs = getSharedPreferences("fenvira_notification_settings", MODE_PRIVATE);
        if (!prefs.getBoolean("enabled", true)) return;
        // A rider card without expires_at reads as 0 and is always dropped here.
        if ("rider".equals(kind) && card.optLong("expires_at") <= System.currentTimeMillis()) return;
        String channelId = "rider".equals(kind) ? "fenvira_rider_v3" : "vendor".equals(kind) ? "fenvira_vendor_v3" : "arrival".equals(kind) ? "fenvira_arrival_v3" : "promotion".equals(kind) ? "fenvira_promotion_v3" : "fenvira_general_v3";
        NotificationCompat.Builder builder = NotificationCards.builder(this, channelId, title, text, card, tag, null);
        // Before Android 8 there are no channels, so sound and vibration are set per notification
        // with the same sound choice as the channel specs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            String sound = "rider".equals(kind) || "vendor".equals(kind) ? "new_order_alert" : "arrival".equals(kind) ? "rider_arrived_alert" : "normal_alert";
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/" + sound)).setVibrate(new long[] {0, 180, 100, 180});
        }
        long when = "rider".equals(kind) ? card.optLong("expires_at") : System.currentTimeMillis();
        builder.setWhen(when);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // If posting throws SecurityException, no image is fetched.
        try { manager.notify(tag, 1, builder.build()); }
        catch (SecurityException ignored) { return; }
        Bitmap image = NotificationCards.collage(this, card);
        if (image == null && !card.optString("image_fallback").equals(card.optString("image"))) image = NotificationCards.image(this, card.optString("image_fallback"));
        // Expiry is checked again because the downloads can take several seconds.
        if (image == null || ("rider".equals(kind) && card.optLong("expires_at") <= System.currentTimeMillis())) return;
        // Replace the posted notification with the image version only if it is still showing.
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if (tag.equals(active.getTag()) && active.getId() == 1) {
                // setOnlyAlertOnce keeps the replacement from sounding or vibrating a second time.
                builder = NotificationCards.builder(this, channelId, title, text, card, tag, image).setWhen(when).setOnlyAlertOnce(true);
                try { manager.notify(tag, 1, builder.build()); }
                catch (SecurityException ignored) {}
                return;
            }
        }
    }
    
    @Override
    public void onNewToken(String token) {
        // The token itself is not kept here; only a refresh flag is recorded.
        getSharedPreferences("fenvira_push", MODE_PRIVATE).edit().putBoolean("refresh", true).apply();
    }
}
