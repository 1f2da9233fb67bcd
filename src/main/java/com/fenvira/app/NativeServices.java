/*
 * Answers JSON requests from the web page for native features: playback protection, system bar
 * theme, notification settings and status, sign-in with a Google ID token, push tokens,
 * notification context and delivery tracking. message dispatches on the action field and replies
 * through the given proxy, echoing the request id. Several branches first pass the trusted check
 * on the page URL and activity state. Sign-in and the notification permission prompt are
 * asynchronous and keep state between calls: signIn blocks a second sign-in, and permissionReply
 * with permissionId hold a push request until the activity calls permissionResult.
 */
package com.fenvira.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.os.Build;
import android.os.CancellationSignal;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.webkit.JavaScriptReplyProxy;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

final class NativeServices {
	/**
	 * Web client id given to the sign-in option.
	 */
	private static final String CLIENT = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
	private final Activity activity;
	private final WebView web;
	/**
	 * Non-null while a sign-in is pending; used to refuse a second one and to cancel from close.
	 */
	private CancellationSignal signIn;
	/**
	 * Reply proxy of a push request waiting on the permission dialog; permissionResult consumes it
	 * with permissionId.
	 */
	private JavaScriptReplyProxy permissionReply;
	private String permissionId;
	/**
	 * Request code passed to requestPermissions.
	 */
	static final int PERMISSION = 31;

	NativeServices(Activity activity, WebView web) {
		this.activity = activity;
		this.web = web;
		FenviRaMessagingService.channel(activity);
	}

	private boolean trusted() {
		// True only while the web view's URL passes MainActivity.trusted and the activity is
		// neither finishing nor destroyed.
		return MainActivity.trusted(web.getUrl()) && !activity.isFinishing() && !activity.isDestroyed();
	}

	/**
	 * Sends {id, field: value}, dropping it when trusted fails or encoding throws; values go out
	 * as strings, so complete is the text true.
	 */
	private void reply(JavaScriptReplyProxy proxy, String id, String field, String value) {
		if (!trusted()) return;
		try {
			proxy.postMessage(new JSONObject().put("id", id).put(field, value).toString());
		} catch (Exception ignored) {}
	}

	void message(String message, JavaScriptReplyProxy reply) {
		// Messages over 4000 chars are ignored with no reply.
		if (message == null || message.length() > 4000) return;
		try {
			JSONObject request = new JSONObject(message);
			String id = request.getString("id"), action = request.getString("action");
			// Ids over 80 chars are dropped with no reply.
			if (id.length() > 80) return;
			if ("protected-playback".equals(action)) {
				if (!trusted()) return;
				boolean enabled = request.getBoolean("enabled");
				// Applied on the UI thread, with trusted checked again there since the page may
				// have changed in between.
				activity.runOnUiThread(() -> {
					if (!trusted()) return;
					((MainActivity) activity).setProtectedPlayback(enabled);
					// secure is a boolean, so this posts directly instead of through reply.
					try { reply.postMessage(new JSONObject().put("id", id).put("secure", enabled).toString()); }
					catch (Exception ignored) {}
				});
			} else if ("system-bars".equals(action)) {
				String theme = request.optString("theme");
				// An untrusted page or unknown theme throws into the outer catch.
				if (!trusted() || (!"light".equals(theme) && !"dark".equals(theme))) throw new IllegalArgumentException();
				((MainActivity) activity).setNativeTheme("light".equals(theme));
				reply(reply, id, "complete", "true");
			} else if ("push-setting".equals(action)) {
				if (!trusted()) return;
				// Stores the page's choice only; the system notification setting is not touched.
				activity.getSharedPreferences("fenvira_notification_settings", Activity.MODE_PRIVATE).edit()
					.putBoolean("enabled", request.getBoolean("enabled")).apply();
				reply(reply, id, "complete", "true");
			} else if ("push-status".equals(action)) {
				if (!trusted()) return;
				reply.postMessage(new JSONObject().put("id", id)
					.put("enabled", NotificationManagerCompat.from(activity).areNotificationsEnabled()).toString());
			} else if ("google".equals(action)) {
				// Only one sign-in at a time.
				if (signIn != null) { reply(reply, id, "error", "Google sign-in is already open."); return; }
				String nonce = request.getString("nonce");
				// The nonce must be exactly 64 lowercase hex chars and is passed on to the sign-in
				// option.
				if (!nonce.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
				GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(CLIENT)
					.setNonce(nonce).build();
				GetCredentialRequest credentialRequest = new GetCredentialRequest.Builder()
					.addCredentialOption(option).build();
				// Set before the async call; both callbacks clear it.
				signIn = new CancellationSignal();
				// Callbacks run on the UI thread through runOnUiThread as the executor.
				CredentialManager.create(activity).getCredentialAsync(new MutableContextWrapper(activity),
					credentialRequest, signIn, activity::runOnUiThread,
					new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
						@Override public void onResult(GetCredentialResponse result) {
							signIn = null;
							try {
								Credential credential = result.getCredential();
								// Only a custom credential of the Google ID token type is
								// accepted; anything else gets the read error.
								if (!(credential instanceof CustomCredential) ||
									!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType()))
									throw new IllegalArgumentException();
								reply(reply, id, "credential",
									GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData()).getIdToken());
							} catch (Exception ignored) { reply(reply, id, "error", "Could not read the Google account. Please try again."); }
						}
						@Override public void onError(GetCredentialException exception) {
							signIn = null; reply(reply, id, "error", "Google sign-in was cancelled or unavailable. Please try again.");
						}
					});
			} else if ("push".equals(action)) {
				// Ask for the notification permission first where the platform requires it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(
					Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
					// One permission prompt at a time.
					if (permissionReply != null) {
						reply(reply, id, "error", "Notification permission is already open.");
						return;
					}
					permissionReply = reply;
					permissionId = id;
					activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
				} else token(reply, id);
			} else if ("notification-open".equals(action)) {
				if (!trusted()) return;
				// consume is passed through; a null context is sent as JSON null.
				Object context = NotificationActionActivity.context(activity, request.optBoolean("consume"));
				reply.postMessage(new JSONObject().put("id", id)
					.put("notification", context == null ? JSONObject.NULL : context).toString());
			} else if ("delivery-stop".equals(action)) {
				// The service's onDestroy also removes the saved order.
				activity.stopService(new Intent(activity, DeliveryTrackingService.class));
				reply(reply, id, "complete", "true");
			} else if ("delivery".equals(action)) {
				// start silently ignores invalid order ids, so complete is sent either way.
				DeliveryTrackingService.start(activity, request.optString("orderId"));
				reply(reply, id, "complete", "true");
			} else reply(reply, id, "error", "Unknown action.");
		} catch (Exception ignored) { reply(reply, "", "error", "Invalid request."); }
	}

	/**
	 * Fetches the messaging token asynchronously and answers on the UI thread, sending protocol 2
	 * with the token.
	 */
	private void token(JavaScriptReplyProxy reply, String id) {
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
			activity.runOnUiThread(() -> {
				if (task.isSuccessful()) {
					if (!trusted()) return;
					try {
						reply.postMessage(new JSONObject().put("id", id).put("token", task.getResult())
							.put("protocol", 2).toString());
					} catch (Exception ignored) {}
				}
				else reply(reply, id, "error", "Notifications are unavailable. Please try again.");
			}));
	}

	/**
	 * Reads and clears the pending request first, so a repeated call does nothing, then checks the
	 * permission itself instead of relying on the dialog result.
	 */
	void permissionResult() {
		JavaScriptReplyProxy reply = permissionReply;
		String id = permissionId;
		permissionReply = null;
		permissionId = null;
		if (reply == null) return;
		if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
			== android.content.pm.PackageManager.PERMISSION_GRANTED) token(reply, id);
		else reply(reply, id, "error", "Notifications were not allowed.");
	}

	/**
	 * Drops the pending permission reply, so a later permissionResult sends nothing.
	 */
	void close() { if (signIn != null) signIn.cancel(); permissionReply = null; }
}
