/*
 * Runs a foreground service that keeps an ongoing notification up to date with a rider's progress
 * for one order at a time. start checks the order id and launches the service; onStartCommand
 * records the order, resets per-order state when the id changes, posts the first notification and
 * calls poll. poll fetches tracking JSON on a worker thread and hands the result to the
 * main-thread handler, which updates the notification and schedules the next poll 45 seconds
 * later. busy keeps at most one request in flight, and closed stops further rounds once the
 * service is destroyed.
 */
package com.fenvira.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public final class DeliveryTrackingService extends Service {
	/**
	 * The same id is used by startForeground and by every later notify, so each update replaces
	 * one card.
	 */
	static final int ID = 9041;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Empty until the first start command, so the first real order id always counts as a change
	 * and resets the per-order fields.
	 */
	private String order = "";
	private long started;
	private boolean closed = false, busy = false;
	private Bitmap thumbnail;
	/**
	 * Largest distance_km seen for this order, used as the progress baseline; reset to 0 when the
	 * order changes.
	 */
	private double initialDistance = 0;
	/**
	 * Percent attached to the notification data, or -1 for none; notice adds it only when it is 0
	 * or more.
	 */
	private int progress = -1;

	static void start(Context context, String orderId) {
		// Ids must be 1 to 100 letters, digits, underscores or hyphens; anything else, including
		// null, returns without starting.
		if (orderId == null || !orderId.matches("[a-zA-Z0-9_-]{1,100}")) return;
		try {
			Intent service = new Intent(context, DeliveryTrackingService.class).putExtra("order", orderId);
			// From API 26 the service is started with startForegroundService, which onStartCommand
			// answers with startForeground; runtime exceptions from either start call are
			// swallowed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
			else context.startService(service);
		} catch (RuntimeException ignored) {}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without an intent there is no order to track, so the service stops.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		String nextOrder = intent.getStringExtra("order");
		// A different order drops the old baseline, progress and image so they do not carry into
		// the new card; the same order keeps them.
		if (!nextOrder.equals(order)) {
			initialDistance = 0;
			progress = -1;
			thumbnail = null;
		}
		order = nextOrder;
		// Persists the current order id; onDestroy removes the key again.
		getSharedPreferences("fenvira_tracking", MODE_PRIVATE).edit().putString("order", order).apply();
		// Each start command resets the clock for the five-hour limit in poll.
		started = System.currentTimeMillis();
		FenviRaMessagingService.channel(this);
		// This text is shown until the first poll result replaces it.
		startForeground(ID, notice("Rider bringing your item", "Updating arrival estimate…"));
		// If a request is already in flight poll returns at once; that request's callback sees the
		// changed order and polls again.
		poll();
		return START_NOT_STICKY;
	}

	@Override public void onTimeout(int startId, int fgsType) { stopSelf(); }

	private Notification notice(String title, String text) {
		JSONObject data = new JSONObject();
		try {
			// The kind is arrival only for the exact title Rider arrived, otherwise tracking.
			data.put("kind", "Rider arrived".equals(title) ? "arrival" : "tracking").put("order_id", order);
			if (progress >= 0) data.put("progress", progress);
		} catch (Exception ignored) {}
		// Ongoing, low priority and alerting only once, so the 45-second updates refresh the card
		// silently.
		return NotificationCards.builder(this, "fenvira_tracking_v2", title, text, data,
			"tracking:" + order, thumbnail)
			.setOngoing(true)
			.setAutoCancel(false)
			.setOnlyAlertOnce(true)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.setCategory(NotificationCompat.CATEGORY_PROGRESS)
			.build();
	}

	private void poll() {
		// Returns while a request is in flight or after onDestroy; the in-flight callback
		// schedules the next round.
		if (closed || busy) return;
		// Give up tracking after five hours.
		if (System.currentTimeMillis() - started > 300L * 60L * 1000L) {
			stopSelf();
			return;
		}
		busy = true;
		// Order and cookies are captured on the main thread before the worker starts, so the
		// callback can tell whether the order changed during the request.
		String request = order; String cookies = CookieManager.getInstance().getCookie("https://store.example");
		new Thread(() -> {
			int status = 0;
			JSONObject tracking = null;
			try {
				// With no cookies the request is skipped: the throw lands in the catch, leaving
				// status 0 and tracking null.
				if (cookies == null) throw new IOException();
				HttpURLConnection connection = (HttpURLConnection) new URL("https://store.example/api/delivery/tracking?eta=1&orderId=" + URLEncoder.encode(request, "UTF-8")).openConnection();
				connection.setConnectTimeout(10000); connection.setReadTimeout(20000); connection.setRequestProperty("Cookie", cookies);
				connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36 StoreAndroid/0.1.14");
				status = connection.getResponseCode();
				// Only a 200 reply is parsed; other codes leave tracking null, but their status
				// still reaches the callback.
				if (status == HttpURLConnection.HTTP_OK) try (InputStream stream = connection.getInputStream()) {
					// Read at most about 64 KB of response body.
					ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] bytes = new byte[4096]; int read;
					// Oversized bodies throw, leaving tracking null.
					while ((read = stream.read(bytes)) > 0) { out.write(bytes, 0, read); if (out.size() > 64000) throw new IOException(); }
					// Only the nested order object is kept; a missing key or bad JSON throws and
					// leaves tracking null.
					tracking = new JSONObject(out.toString("UTF-8")).getJSONObject("order");
				}
				connection.disconnect();
			} catch (Exception ignored) {}
			JSONObject safeTracking = tracking;
			// The product image is fetched only when a result arrived and no thumbnail is cached
			// yet, so it loads once per order.
			Bitmap icon = safeTracking == null || thumbnail != null ? thumbnail : NotificationCards.image(this, safeTracking.optString("product_image"));
			int responseStatus = status;
			handler.post(() -> {
				// Cleared first so the poll calls below are not blocked.
				busy = false;
				if (closed) return;
				// A result for an order that has since changed is discarded and a poll for the new
				// order starts at once.
				if (!request.equals(order)) { poll(); return; }
				if (icon != null) thumbnail = icon;
				// 401, 403, 404 or a delivered status ends tracking; any other failure, including
				// status 0, keeps polling.
				if (responseStatus == HttpURLConnection.HTTP_UNAUTHORIZED || responseStatus == HttpURLConnection.HTTP_FORBIDDEN ||
					responseStatus == HttpURLConnection.HTTP_NOT_FOUND ||
					(safeTracking != null && "delivered".equals(safeTracking.optString("status")))) { stopSelf(); return; }
				// Progress is reset every round and set again only in the arrived and distance
				// cases, so other states show none.
				progress = -1; String title = "Rider bringing your item", text;
				if (safeTracking == null) text = "Waiting for a fresh rider location";
				else if (safeTracking.optLong("delivery_arrived_at") > 0) {
					title = "Rider arrived"; text = "Your rider is at the delivery point"; progress = 100;
				} else if (safeTracking.isNull("eta_minutes") || safeTracking.isNull("distance_km")) {
					text = safeTracking.optLong("location_updated_at") > 0 ? "Updating arrival estimate" : "Waiting for a fresh rider location";
				} else {
					// Progress is measured against the largest distance seen so far.
					double distance = safeTracking.optDouble("distance_km");
					initialDistance = Math.max(initialDistance, distance);
					// Example: 5 km first, then 2 km gives baseline 5 and progress (1 - 2/5) * 100
					// = 60; a later 6 km raises the baseline to 6 and gives 0. The cap of 99
					// leaves 100 for arrival only.
					progress = initialDistance > 0 ? (int) Math.max(0, Math.min(99, (1 - distance / initialDistance) * 100)) : 0;
					text = (safeTracking.optInt("eta_minutes")) + " min away · " +
						String.format(Locale.US, "%.1f km", safeTracking.optDouble("distance_km"));
				}
				// A SecurityException from notify is ignored and polling continues.
				try { getSystemService(NotificationManager.class).notify(ID, notice(title, text)); } catch (SecurityException ignored) {}
				// onDestroy removes this pending callback.
				handler.postDelayed(this::poll, 45000);
			});
		}).start();
	}

	@Override public void onDestroy() {
		// Set before the handler is cleared, so a request still in flight finds it and does
		// nothing.
		closed = true;
		getSharedPreferences("fenvira_tracking", MODE_PRIVATE).edit().remove("order").apply();
		// stopForeground(true) also removes the notification.
		handler.removeCallbacksAndMessages(null); stopForeground(true); super.onDestroy();
	}
	@Override public IBinder onBind(Intent intent) { return null; }
}
