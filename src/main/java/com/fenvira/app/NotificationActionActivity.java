/*
 * Turns notification button presses into MainActivity launches. pending builds a distinct
 * PendingIntent per tag and action that targets this activity. onCreate dismisses the
 * notification, stores the card JSON with the chosen action under a random nonce for five minutes,
 * and opens MainActivity with only the nonce. context later reads the card back by that nonce,
 * optionally removing it.
 */
package com.fenvira.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONObject;

public final class NotificationActionActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        String action = getIntent().getStringExtra("action");
        String tag = getIntent().getStringExtra("tag");
        // The notification is cancelled by its tag with id 1.
        getSystemService(NotificationManager.class).cancel(tag, 1);
        // "later" only dismisses; nothing is stored and no activity is opened. Any failure, such
        // as a missing card extra, opens MainActivity without a nonce.
        if (!"later".equals(action)) try {
            JSONObject card = new JSONObject(getIntent().getStringExtra("card"));
            card.put("action", action);
            String nonce = UUID.randomUUID().toString();
            getSharedPreferences("notification_actions", MODE_PRIVATE).edit()
                    .putString(nonce, card.toString())
                    .putLong(nonce + "_expires", System.currentTimeMillis() + 5 * 60 * 1000).apply();
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("notification_nonce", nonce).addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (Exception ignored) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
    /**
     * Returns null when the intent has no nonce, when the entry has expired or when reading fails.
     * With consume, both keys are removed, so a second call gets null; expired entries are left in
     * place.
     */
    static JSONObject context(Activity activity, boolean consume) {
        String nonce = activity.getIntent().getStringExtra("notification_nonce");
        if (nonce == null) return null;
        SharedPreferences preferences = activity.getSharedPreferences("notification_actions", MODE_PRIVATE);
        try {
            // A missing expiry reads as 0, which is always in the past.
            if (preferences.getLong(nonce + "_expires", 0) < System.currentTimeMillis()) return null;
            JSONObject card = new JSONObject(preferences.getString(nonce, "{}"));
            if (consume) preferences.edit().remove(nonce).remove(nonce + "_expires").apply();
            return card;
        } catch (Exception ignored) {
            return null;
        }
    }
    static PendingIntent pending(Context context, JSONObject card, String tag, String action) {
        Intent intent = new Intent(context, NotificationActionActivity.class)
                .setAction(tag + ":" + action)
                .putExtra("tag", tag)
                .putExtra("card", card.toString())
                .putExtra("action", action);
        return PendingIntent.getActivity(context, (tag + action).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
