package com.google.android.libraries.navigation.internal.yu;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.os.BuildCompat;

import com.google.android.libraries.navigation.internal.ady.ax;

import javax.annotation.Nullable;

/**
 * Helper class for creating the application's persistent notification.
 */
public final class a implements h {
  /** When set, used as the content intent of the persistent notification. */
  public Intent b;

  /** Content title for the notification. */
  public String c_2;

  private final Application application;

  @Nullable public Notification a;

  @Nullable private String channelId;

  /**
   * Get the component for the intent {@code b}, or null if the intent is not set.
   */
  @Nullable
  public final ComponentName b() {
    return b == null ? null : b.getComponent();
  }

  @Override
  public final Notification c() {
    // Built once and cached; later calls return the same object until a() clears it, so changes to
    // b or c_2 only show after a().
    if (a == null) {
      String channel;
      // Notification channels exist only from Android O; on older versions the channel id is not
      // used.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        channel = "";
      } else {
        // The channel is created at most once per instance, and its id is kept in channelId.
        if (channelId == null) {
          NotificationManager notificationManager =
              (NotificationManager)
                  application.getSystemService(Context.NOTIFICATION_SERVICE);
          NotificationChannel notificationChannel =
              new NotificationChannel(
                  "default",
                  "Default persistent notification",
                  NotificationManager.IMPORTANCE_DEFAULT);
          notificationManager.createNotificationChannel(notificationChannel);
          this.channelId = notificationChannel.getId();
        }
        channel = channelId;
      }

      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(application, channel)
              .setContentTitle(ax.b(c_2))
              .setSmallIcon(com.google.android.libraries.navigation.internal.fk.c.r);

      if (b != null) {
        // From Android S a PendingIntent must state its mutability, or creating it fails.
        builder.setContentIntent(
            PendingIntent.getActivity(
                application, 0, b, BuildCompat.isAtLeastS() ? PendingIntent.FLAG_MUTABLE : 0));
      }

      a = builder.build();
    }

    return a;
  }

  /** Construct the notification provider with {@code application}. */
  public a(Application application) {
    this.application = application;
  }

  /** Clear notification cache, so it can be re-built. */
  public final void a() {
    // The next c() rebuilds the notification from the current b and c_2.
    a = null;
  }
}
