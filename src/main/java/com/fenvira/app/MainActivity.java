/*
 * Shows the store page in a full-screen WebView, with a logo view laid over it until the first
 * page finishes loading. onCreate builds the views and the native helpers once. Where the WebView
 * supports it, onCreate also registers four web message listeners limited to the HOME origin, and
 * each one hands the message text and its reply proxy to one helper. Activity callbacks fan back
 * out to those helpers: permission and activity results are routed by request code, lifecycle
 * events go to the navigation helper, and onDestroy releases them all. A file chooser request
 * keeps one pending callback, which picked answers exactly once.
 */
package com.fenvira.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * The app's start: the store page in a WebView, with the native parts joined to it through web
 * message bridges.
 */
public final class MainActivity extends Activity {
	/**
	 * Used both as the first URL loaded and as the only origin rule for the bridges, so it stays a
	 * bare scheme and host with no path.
	 */
	static final String HOME = "https://store.example";
	/**
	 * Request code for the page's file chooser; onActivityResult tests VideoDownload.SAVE first,
	 * so the two codes must differ.
	 */
	static final int FILES = 43;
	/**
	 * Package-private, like the fields below, so the tests in this package can reach the views and
	 * helpers directly.
	 */
	FrameLayout root;
	WebView web;
	/**
	 * Non-null only until the first onPageFinished; the null afterwards both marks the logo as
	 * gone and keeps it from being removed twice.
	 */
	StartupLogoView logo;
	NativeServices services;
	NativeNavigation navigation;
	NativeVideoExport export;
	VideoDownload download;
	VideoPreparer preparer;
	/**
	 * The chooser callback still waiting for files, or null; the page's file input waits until it
	 * is given a value, so every stored callback gets exactly one onReceiveValue.
	 */
	private ValueCallback<Uri[]> files;

	/**
	 * True only for pages of the store: https, its host, its default port and no user info.
	 */
	static boolean trusted(String url) {
		if (url == null) return false;
		// With no port, getPort gives -1, and an explicit 443 passes the same way; port 8443,
		// plain http or a user@ prefix before the host each make the result false.
		Uri uri = Uri.parse(url);
		return "https".equals(uri.getScheme()) && "store.example".equals(uri.getHost()) &&
			(uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		root = new FrameLayout(this);
		web = new WebView(this);
		// JavaScript is needed for the page to reach the message bridges registered below.
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDomStorageEnabled(true);
		root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Added after the WebView, so FrameLayout draws it on top and hides the page until it is
		// removed.
		logo = new StartupLogoView(this);
		logo.setBackgroundColor(getColor(R.color.fenvira_charcoal));
		root.addView(logo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);
		// Two helpers take the WebView, and the navigation helper also takes the root layout it
		// adds its surface to, so all of them are built after the views.
		services = new NativeServices(this, web);
		navigation = new NativeNavigation(this, root, web);
		export = new NativeVideoExport(this);
		download = new VideoDownload(this);
		preparer = new VideoPreparer(this);
		web.setWebViewClient(new WebViewClient() {
			@Override public void onPageFinished(WebView view, String url) {
				// The logo shows until the first page has loaded.
				if (logo != null) { root.removeView(logo); logo = null; }
			}
		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				// A new chooser while one is still pending answers the old request with null so it
				// is not left waiting.
				if (files != null) files.onReceiveValue(null);
				files = callback;
				// The picker result returns through onActivityResult under FILES; if no app can
				// pick, returning false reports the chooser as not shown, and the field is cleared
				// so picked never answers that callback.
				try { startActivityForResult(params.createIntent(), FILES); }
				catch (ActivityNotFoundException missing) { files = null; return false; }
				return true;
			}
		});
		// Only the URL and the content disposition reach VideoDownload.transfer; the user agent,
		// MIME type and length are dropped.
		web.setDownloadListener((url, agent, disposition, mime, length) -> VideoDownload.transfer(web, url, disposition));
		// Without this feature no bridge is registered, so the page still loads but its native
		// requests go unanswered.
		if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
			Set<String> origin = Collections.singleton(HOME);
			// Each listener is reachable from the page under its name only in frames whose origin
			// matches HOME; the helper gets the reply proxy and can answer later.
			WebViewCompat.addWebMessageListener(web, "FenviRaNative", origin,
				(view, message, source, main, reply) -> services.message(message.getData(), reply));
			WebViewCompat.addWebMessageListener(web, "FenviRaNavigation", origin,
				(view, message, source, main, reply) -> navigation.message(message.getData(), reply));
			WebViewCompat.addWebMessageListener(web, "FenviRaVideoExport", origin,
				(view, message, source, main, reply) -> export.message(message.getData(), reply));
			// The download helper answers synchronously: the string it returns is posted straight
			// back as the reply.
			WebViewCompat.addWebMessageListener(web, "FenviRaDownload", origin,
				(view, message, source, main, reply) -> reply.postMessage(download.message(message.getData())));
		}
		web.loadUrl(HOME);
	}

	/**
	 * FLAG_SECURE keeps the window out of screenshots and non-secure displays; turning it off
	 * clears the flag again.
	 */
	void setProtectedPlayback(boolean enabled) {
		if (enabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	/**
	 * Light gives white bars with dark icons, and dark gives charcoal bars with light icons, so
	 * the icons keep their contrast.
	 */
	void setNativeTheme(boolean light) {
		Window window = getWindow();
		int color = light ? Color.WHITE : getColor(R.color.fenvira_charcoal);
		window.setStatusBarColor(color);
		window.setNavigationBarColor(color);
		WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
		bars.setAppearanceLightStatusBars(light);
		bars.setAppearanceLightNavigationBars(light);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// For storage only the first result counts, and an empty results array, as from a
		// cancelled request, counts as refused.
		if (requestCode == NativeServices.PERMISSION) services.permissionResult();
		else if (requestCode == VideoDownload.STORAGE)
			download.storagePermission(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A chooser result other than RESULT_OK reaches picked as null data, which answers the
		// page with no files.
		if (requestCode == VideoDownload.SAVE) download.saved(requestCode, data);
		else if (requestCode == FILES) picked(resultCode == RESULT_OK ? data : null);
	}

	/**
	 * A single picked video is prepared for upload and reaches the page through the FileProvider;
	 * other files pass as picked.
	 */
	private void picked(Intent data) {
		// The pending callback is taken and cleared first, so a later result finds null and
		// returns, and the page is answered once.
		ValueCallback<Uri[]> callback = files;
		files = null;
		if (callback == null) return;
		Uri[] uris = null;
		// Several picks arrive as ClipData, which takes precedence; a single pick arrives as
		// getData; neither leaves uris null, which the page reads as cancelled.
		ClipData clip = data == null ? null : data.getClipData();
		if (clip != null) {
			uris = new Uri[clip.getItemCount()];
			for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
		} else if (data != null && data.getData() != null) uris = new Uri[]{data.getData()};
		// The MIME type is looked up only for exactly one URI; two picked videos, for example, go
		// to the page unchanged.
		String type = uris == null || uris.length != 1 ? null : getContentResolver().getType(uris[0]);
		if (type == null || !type.startsWith("video/")) { callback.onReceiveValue(uris); return; }
		// Preparation ends later through the listener; progress is ignored, and the page waits
		// until ready or error answers the captured callback.
		preparer.prepare(uris[0], new VideoPreparer.Listener() {
			@Override public void progress(int percent) {}
			@Override public void ready(File file) {
				// The prepared file is shared under the FileProvider authority made of the package
				// name plus ".fileprovider", which has to match the provider the manifest
				// declares.
				callback.onReceiveValue(new Uri[]{FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", file)});
			}
			@Override public void error(String message) {
				// On failure the message is shown as a toast and the page gets null, as if the
				// pick were cancelled.
				Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
				callback.onReceiveValue(null);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// NotificationActionActivity's nonce is read from getIntent().
		setIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open navigation surface first, then walks the page history, and only then
		// leaves the activity.
		if (navigation.close()) return;
		if (web.canGoBack()) web.goBack();
		else super.onBackPressed();
	}

	/**
	 * Start and resume reach navigation after super, while pause and stop reach it before super,
	 * so the navigation view runs only while the activity does.
	 */
	@Override protected void onStart() { super.onStart(); navigation.start(); }
	@Override protected void onResume() { super.onResume(); navigation.resume(); }
	@Override protected void onPause() { navigation.pause(); super.onPause(); }
	@Override protected void onStop() { navigation.stop(); super.onStop(); }
	@Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); navigation.save(outState); }
	@Override public void onConfigurationChanged(Configuration config) { super.onConfigurationChanged(config); navigation.configuration(config); }
	@Override public void onTrimMemory(int level) { super.onTrimMemory(level); navigation.trim(level); }

	@Override
	protected void onDestroy() {
		// Every helper is released before super.onDestroy; the result of navigation.close is
		// ignored here.
		services.close();
		navigation.close();
		export.clear();
		download.clear();
		preparer.close();
		super.onDestroy();
	}
}
