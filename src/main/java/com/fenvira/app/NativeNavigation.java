/*
 * Shows a full-screen turn-by-turn navigation view over the web content when the page asks for it,
 * and removes it again. message parses a JSON request; open builds a surface holding a
 * NavigationView and a return button, adds it to root, drives the view's lifecycle by hand and
 * asks NavigationApi for a navigator that sets the destination and starts guidance. close undoes
 * those steps. The activity forwards its own lifecycle to pause, resume, start, stop, save,
 * configuration and trim, which act only while a map is shown.
 */
package com.fenvira.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;

import com.google.android.libraries.navigation.NavigationApi;
import com.google.android.libraries.navigation.NavigationView;
import com.google.android.libraries.navigation.Navigator;
import com.google.android.libraries.navigation.Waypoint;

import org.json.JSONObject;

final class NativeNavigation {
	private final Activity activity;
	private final FrameLayout root;
	private final WebView web;
	private FrameLayout surface;
	private NavigationView map;
	private Navigator navigator;
	/**
	 * Record which of onStart and onResume the current map has had, so each is undone exactly
	 * once.
	 */
	private boolean resumed, started;

	NativeNavigation(Activity activity, FrameLayout root, WebView web) {
		this.activity = activity; this.root = root; this.web = web;
	}

	void message(String message, JavaScriptReplyProxy reply) {
		// Messages over 2000 chars are dropped with no reply.
		if (message == null || message.length() > 2000) return;
		try {
			JSONObject request = new JSONObject(message);
			String action = request.getString("action");
			// offer is handled the same as close.
			if ("close".equals(action) || "offer".equals(action)) { close(); return; }
			if (!"open".equals(action)) return;
			double latitude = request.getDouble("latitude");
			double longitude = request.getDouble("longitude");
			String title = request.optString("title", "Delivery stop");
			// Coordinates must be finite and within ±90 and ±180 and the title at most 150 chars;
			// otherwise the catch replies with an error.
			if (!Double.isFinite(latitude) || !Double.isFinite(longitude) ||
				Math.abs(latitude) > 90 || Math.abs(longitude) > 180 || title.length() > 150)
				throw new IllegalArgumentException();
			// Without fine location permission the page gets an error and nothing opens.
			if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				reply.postMessage("{\"error\":\"Allow precise location to use navigation.\"}");
				return;
			}
			// Tears down any view already shown, so there is at most one surface.
			close();
			surface = new FrameLayout(activity); surface.setBackgroundColor(Color.WHITE);
			map = new NavigationView(activity);
			FrameLayout.LayoutParams mapLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// Leave room below the map for the return button.
			mapLayout.bottomMargin = (int) (88 * activity.getResources().getDisplayMetrics().density);
			surface.addView(map, mapLayout);
			Button back = new Button(activity); back.setText("Return to delivery · confirm pickup / arrival");
			FrameLayout.LayoutParams backLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			// These margins are raw pixels, unlike the 88 dp map margin.
			backLayout.setMargins(16, 0, 16, 16);
			surface.addView(back, backLayout);
			back.setOnClickListener(view -> close());
			root.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// Captured so each async callback can check that the view it was made for is still the
			// one shown; after close or a new open, map differs and the callback does nothing.
			NavigationView active = map;
			// Lifecycle calls follow the create, start, resume order, and the flags record them
			// for close.
			map.onCreate(null); map.onStart(); started = true; map.onResume(); resumed = true;
			// Keeps the screen on during guidance; close clears the flag.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			NavigationApi.getNavigator(activity, new NavigationApi.NavigatorListener() {
				@Override public void onError(int code) {
					if (map != active) return;
					fail("Could not start Google navigation. Check location and connection.");
				}
				@Override public void onNavigatorReady(Navigator ready) {
					// Ignore navigators for a view that was closed or a page that is no longer trusted.
					if (map != active || !MainActivity.trusted(web.getUrl())) return;
					// Stored so close can stop guidance and clear destinations.
					navigator = ready;
					try {
						ready.setDestination(Waypoint.builder().setLatLng(latitude, longitude).setTitle(title).build())
							.setOnResultListener(status -> {
								if (map != active) return;
								// Guidance starts only when routing returns OK; any other status
								// closes the view with a message.
								if (status == Navigator.RouteStatus.OK) {
									active.setNavigationUiEnabled(true);
									ready.startGuidance();
								} else fail("No navigation route is available. Return to delivery to try again.");
							});
					} catch (Exception error) {
						fail("Navigation is unavailable. Please try again.");
					}
				}
			});
		} catch (Exception ignored) {
			// Any parse or validation failure answers the page and removes a partly built view.
			reply.postMessage("{\"error\":\"Could not open navigation.\"}"); close();
		}
	}

	private void fail(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); close(); }

	/**
	 * Returns false when nothing is shown; otherwise stops the navigator, then pauses, stops and
	 * destroys the view in reverse order of setup, detaches the surface and restores the screen
	 * timeout.
	 */
	boolean close() {
		if (map == null) return false;
		if (navigator != null) { navigator.stopGuidance(); navigator.clearDestinations(); navigator = null; }
		if (resumed) { map.onPause(); resumed = false; }
		if (started) { map.onStop(); started = false; }
		map.onDestroy(); map = null; root.removeView(surface); surface = null;
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		return true;
	}
	/**
	 * The flags keep a pause or stop from repeating and a resume or start from doubling.
	 */
	void pause() { if (map != null && resumed) { map.onPause(); resumed = false; } }
	void resume() { if (map != null && !resumed) { map.onResume(); resumed = true; } }
	void start() { if (map != null && !started) { map.onStart(); started = true; } }
	void stop() { if (map != null && started) { map.onStop(); started = false; } }
	void save(Bundle outState) { if (map != null) map.onSaveInstanceState(outState); }
	void configuration(Configuration config) { if (map != null) map.onConfigurationChanged(config); }
	void trim(int level) { if (map != null) map.onTrimMemory(level); }
}
