/*
 * Saves a video sent from a web page into the device gallery. The page sends JSON messages through
 * message(): start, numbered chunks, then end or cancel; message() checks each one, appends
 * decoded bytes to a temp file in the cache directory, and answers with an ok or error JSON
 * string. After end, saveGallery runs on the UI thread, asks for storage permission on older
 * Android if needed (storagePermission resumes it), then copies the file on a background thread
 * into the media store or the public Movies folder and deletes the temp file. transfer injects the
 * page script that produces these messages, and instance locking guards the shared download state.
 */
package com.fenvira.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/** Receives a video from the web page in chunks and saves it to the gallery. */
final class VideoDownload {
    /**
     * STORAGE is the request code saveGallery passes with its permission request.
     */
    static final int SAVE = 41, STORAGE = 42;
    private final Activity activity;
    /**
     * Open only while chunks are accepted; file stays set from start until saveGallery takes it or
     * clear deletes it, and a new start is refused meanwhile.
     */
    private OutputStream output;
    private File file;
    private String id, name, mime;
    /**
     * size is the total announced at start; received sums decoded bytes so far.
     */
    private long size, received;
    private int sequence;

    VideoDownload(Activity activity) { this.activity = activity; }

    /**
     * Any exception, including a missing JSON key, clears the state, so one bad message aborts the
     * whole download and the page gets the error text.
     */
    synchronized String message(String value) {
        try {
            var message = new JSONObject(value);
            String action = message.getString("action");
            if (action.equals("start")) {
                if (output != null || file != null) throw new IOException("Finish the current download first.");
                size = message.getLong("size"); mime = message.getString("mime");
                // Limit is 200 * 1024 * 1024 = 209715200 bytes, and only mp4 or webm are accepted.
                if (size <= 0 || size > 200 * 1024 * 1024 || !(mime.equals("video/mp4") || mime.equals("video/webm"))) throw new IOException("Invalid video download.");
                id = message.getString("id");
                // Every character outside letters, digits, dot, underscore and hyphen becomes a
                // hyphen: "my clip (1).mp4" becomes "my-clip--1-.mp4".
                name = message.optString("name", "FenviRa-video").replaceAll("[^a-zA-Z0-9._-]", "-");
                if (name.length() > 100) name = name.substring(0, 100);
                // Any existing extension is dropped and the one matching mime appended, so
                // "clip.webm" sent as mp4 becomes "clip.mp4"; truncation ran first, so names stay
                // within 104 characters.
                name = name.replaceAll("\\.(mp4|webm)$", "") + (mime.equals("video/mp4") ? ".mp4" : ".webm");
                file = File.createTempFile("fenvira-download-", ".tmp", activity.getCacheDir());
                output = new FileOutputStream(file); received = 0; sequence = 0;
            } else {
                if (output == null || !message.getString("id").equals(id)) throw new IOException("Download expired.");
                if (action.equals("chunk")) {
                    // The counter advances even on a mismatch, but the throw clears the download,
                    // and the next start resets it to 0.
                    if (message.getInt("sequence") != sequence++) throw new IOException("Invalid download sequence.");
                    // A full 262144-byte chunk encodes to 349528 Base64 characters, under this
                    // limit.
                    String encoded = message.getString("data"); if (encoded.length() > 360000) throw new IOException("Download chunk too large.");
                    byte[] bytes = Base64.decode(encoded, Base64.DEFAULT); received += bytes.length;
                    // Checked before writing, so bytes beyond the announced size never reach the
                    // file.
                    if (received > size) throw new IOException("Invalid download size.");
                    output.write(bytes);
                } else if (action.equals("end")) {
                    if (received != size) throw new IOException("Incomplete video download.");
                    // Nulling output rejects later chunks while file is kept for saving; saving
                    // runs on the UI thread because it may request permissions.
                    output.close(); output = null; activity.runOnUiThread(this::saveGallery);
                } else if (action.equals("cancel")) clear(); else throw new IOException("Invalid download action.");
            }
            return "{\"ok\":true}";
        } catch (Exception e) {
            clear();
            return "{\"error\":" + JSONObject.quote(e.getMessage() == null ? "Could not save video." : e.getMessage()) + "}";
        }
    }

    /**
     * Granted retries the save; denied deletes the pending temp file.
     */
    void storagePermission(boolean granted) {
        if (granted) saveGallery(); else {
            clear(); Toast.makeText(activity, "Allow storage access to save videos to your gallery.", Toast.LENGTH_LONG).show();
        }
    }

    private void saveGallery() {
        // Before Android Q, writing to public storage needs this permission; the method returns
        // and the temp file waits for storagePermission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE);
            return;
        }
        File upload;
        String displayName;
        String mediaMime;
        // Taking the file and nulling the field under the lock keeps clear from deleting it
        // mid-copy, lets a new download start, and makes a repeated call return early.
        synchronized (this) { upload = file; file = null; displayName = name; mediaMime = mime; }
        if (upload == null) return;
        new Thread(() -> {
            Uri uri = null; File legacy = null;
            try {
                var resolver = activity.getContentResolver();
                ContentValues values = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values = new ContentValues();
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
                    values.put(MediaStore.Video.Media.MIME_TYPE, mediaMime);
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/FenviRa");
                    // The entry stays hidden from other apps until the copy finishes and the flag
                    // is reset to 0.
                    values.put(MediaStore.Video.Media.IS_PENDING, 1);
                    uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                    if (uri == null) throw new IOException("Gallery unavailable");
                    try (var input = new FileInputStream(upload); var out = resolver.openOutputStream(uri, "w")) { copy(input, out); }
                    values.clear(); values.put(MediaStore.Video.Media.IS_PENDING, 0); resolver.update(uri, values, null, null);
                } else {
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "FenviRa");
                    if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Gallery unavailable");
                    // A temp-file name gives a unique file in the folder; the sanitised display
                    // name is used only on the media store path.
                    legacy = File.createTempFile("FenviRa-", mediaMime.equals("video/mp4") ? ".mp4" : ".webm", folder);
                    try (var input = new FileInputStream(upload); var out = new FileOutputStream(legacy)) { copy(input, out); }
                    // Scanning registers the new file so the gallery lists it.
                    MediaScannerConnection.scanFile(activity, new String[]{legacy.getAbsolutePath()}, new String[]{mediaMime}, null);
                }
                activity.runOnUiThread(() -> Toast.makeText(activity, "Video saved to gallery", Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                // Removes the partly written media entry or file so no broken video remains.
                if (uri != null) try { activity.getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
                if (legacy != null) legacy.delete();
                activity.runOnUiThread(() -> Toast.makeText(activity, "Could not save video. Please try again.", Toast.LENGTH_LONG).show());
            } finally { upload.delete(); }
        }).start();
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        // openOutputStream can return null, which this check turns into a failed save.
        if (output == null) throw new IOException("Gallery unavailable");
        byte[] buffer = new byte[65536]; int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    }

    /**
     * Repeated calls find nulls and do nothing; after saveGallery takes the file, its copy is left
     * alone.
     */
    synchronized void clear() {
        try { if (output != null) output.close(); } catch (IOException ignored) {}
        output = null; if (file != null) file.delete(); file = null;
    }

    /**
     * Runs a script in the page that fetches the URL and sends it in 262144-byte Base64 chunks
     * over window.FenviRaDownload. It waits up to 15 s for each reply and sends cancel on any
     * error. The URL and filename are quoted as JS string literals.
     */
    static void transfer(WebView webView, String videoUrl, String disposition) {
        // The guessed name falls back on mp4, and quoting turns it into a JS string literal
        // inserted into the script.
        String filename = JSONObject.quote(URLUtil.guessFileName(videoUrl, disposition, "video/mp4"));
        // Each send replaces bridge.onmessage, and every send is awaited, so only one reply is
        // pending at a time and chunks arrive in order.
        String script = "(async()=>{" +
                "const bridge=window.FenviRaDownload;if(!bridge){alert('Update FenviRa to save videos.');return;}" +
                "const send=data=>new Promise((resolve,reject)=>{const timer=setTimeout(()=>reject(Error('Download transfer timed out.')),15000);bridge.onmessage=e=>{clearTimeout(timer);const r=JSON.parse(e.data);r.error?reject(Error(r.error)):resolve(r)};bridge.postMessage(JSON.stringify(data))});" +
                "const id=crypto.randomUUID();try{const blob=await(await fetch(" + JSONObject.quote(videoUrl) + ")).blob();await send({action:'start',id,size:blob.size,mime:blob.type.split(';')[0],name:" + filename + "});"
                + "let sequence=0;for(let offset=0;offset<blob.size;offset+=262144){const data=await new Promise((resolve,reject)=>{const r=new FileReader();r.onload=()=>resolve(r.result.split(',')[1]);r.onerror=reject;r.readAsDataURL(blob.slice(offset,offset+262144))});await send({action:'chunk',id,sequence:sequence++,data})}"
                + "await send({action:'end',id})}catch(e){bridge.postMessage(JSON.stringify({action:'cancel',id}));alert(e.message||'Could not save video.')}})()";
        webView.evaluateJavascript(script, null);
    }

    void saved(int requestCode, Intent data) {}
}
