/*
 * Turns a picked video into an upload-ready MP4 in the app's cache folder. On the single
 * background thread, inspect checks the tracks, rotation and length, and VideoPolicy decides
 * whether the file can be used as it is. If so, its bytes are copied. If not, export runs a Media3
 * Transformer on the main thread that scales the video to fit 720x1280 and encodes H.264 video
 * with AAC audio, and the result is inspected again on the background thread. The generation
 * counter ties each result to the prepare call that started it, and cancel bumps it so that older
 * results are dropped and their files deleted.
 */
package com.fenvira.app;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Creates an upload-ready video, copying compatible files and converting the rest to 720p H.264. */
public final class VideoPreparer {
  /**
   * A progress value of -1 means no percentage is known yet: prepare sends it at the start, and
   * polling sends it while the Transformer reports no progress.
   */
  public interface Listener { void progress(int percent); void ready(File file); void error(String message); }
  /**
   * 200 MiB, that is 209,715,200 bytes. It is checked only on converted output in onCompleted.
   */
  public static final long MAX_BYTES = 200L * 1024 * 1024;
  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread, so inspection, copying and post-export checks from different runs never overlap.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * These are set only while an export is running, so that cancel can stop it and delete the
   * partly written file.
   */
  private Transformer transformer;
  private File output;
  /**
   * This is volatile because the background thread compares its captured run number against it.
   * Any result whose run differs is discarded.
   */
  private volatile int generation;

  public VideoPreparer(Context context) { this.context = context.getApplicationContext(); }

  public void prepare(Uri uri, Listener listener) {
    // Cancelling first bumps generation, so run identifies only this call and the results of any
    // earlier call become stale.
    cancel(); int run = generation; listener.progress(-1);
    io.execute(() -> {
      File target = null; Info info = null;
      try {
        info = inspect(uri);
        VideoPolicy.Action action = VideoPolicy.evaluate(info.width, info.height, info.codec, info.container);
        File dir = new File(context.getCacheDir(), "prepared");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Not enough storage to prepare this video.");
        // A random name keeps files from overlapping runs apart.
        target = new File(dir, "fenvira-" + UUID.randomUUID() + ".mp4");
        if (action == VideoPolicy.Action.DIRECT) {
          try (InputStream in = context.getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(target)) {
            // openInputStream can return null instead of throwing, so null is turned into an error
            // here.
            if (in == null) throw new IOException("Could not open this video.");
            byte[] b = new byte[64 * 1024]; long total = 0; int n;
            // Cancellation is checked after each 64 KiB read. Throwing lands in the catch below,
            // which deletes the partial copy, and the error is not delivered because the run is
            // stale.
            while ((n = in.read(b)) != -1) { if (run != generation) throw new IOException("Preparation cancelled."); total += n; out.write(b, 0, n); }
            if (total == 0) throw new IOException("This video is empty.");
          }
          // target is nulled so the catch block cannot delete a file that has been handed to the
          // listener. A run that went stale while posting deletes the file instead.
          File prepared = target; target = null; main.post(() -> { if (run == generation) listener.ready(prepared); else prepared.delete(); });
          return;
        }
        // Ownership of the file passes to export on the main thread, where the Transformer is
        // built.
        Info video = info; File preparedOutput = target; target = null;
        main.post(() -> { if (run != generation) { preparedOutput.delete(); return; } export(uri, video, preparedOutput, run, listener); });
      } catch (Exception e) {
        if (target != null) target.delete();
        // Only IOException and IllegalArgumentException messages reach the user. Any other failure
        // gets a generic message.
        String message = e instanceof IllegalArgumentException || e instanceof IOException ? e.getMessage() : "Could not read this video. Choose another file.";
        main.post(() -> { if (run == generation) listener.error(message); });
      }
    });
  }

  /**
   * Requires exactly one video track and a duration between 1 and 120000 ms. Width and height are
   * swapped for 90 or 270 degree rotation, so a 1920x1080 clip tagged 90 is reported as 1080x1920.
   */
  private Info inspect(Uri uri) throws IOException {
    MediaExtractor extractor = new MediaExtractor(); MediaMetadataRetriever media = new MediaMetadataRetriever();
    try {
      extractor.setDataSource(context, uri, null); media.setDataSource(context, uri);
      Info info = new Info(); int videos = 0;
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat format = extractor.getTrackFormat(i); String type = format.getString(MediaFormat.KEY_MIME);
        if (type != null && type.startsWith("video/")) { videos++; info.codec = type; info.width = format.getInteger(MediaFormat.KEY_WIDTH); info.height = format.getInteger(MediaFormat.KEY_HEIGHT); }
      }
      if (videos != 1) throw new IOException("Choose a file with one video track.");
      String rotationValue = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      int rotation = rotationValue == null ? 0 : Integer.parseInt(rotationValue);
      if (rotation == 90 || rotation == 270) { int width = info.width; info.width = info.height; info.height = width; }
      String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); info.duration = duration == null ? 0 : Long.parseLong(duration);
      if (info.duration <= 0 || info.duration > 120000) throw new IOException("Choose a video no longer than 2 minutes.");
      // The container MIME type comes from the retriever and may be null. It is passed through to
      // VideoPolicy as it is.
      info.container = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE); return info;
    } finally { extractor.release(); media.release(); }
  }

  private void export(Uri source, Info info, File target, int run, Listener listener) {
    output = target;
    // The frame fits inside 720 wide by 1280 high and is never upscaled. For 1920x1080, scale =
    // min(0.375, 1.185) = 0.375, which gives 720x405.
    double scale = Math.min(1.0, Math.min(720.0 / info.width, 1280.0 / info.height));
    // Each side is rounded down to an even number with a minimum of 2, so 405 becomes 404.
    int outputWidth = Math.max(2, ((int) (info.width * scale)) / 2 * 2); int outputHeight = Math.max(2, ((int) (info.height * scale)) / 2 * 2);
    Presentation resize = Presentation.createForWidthAndHeight(outputWidth, outputHeight, Presentation.LAYOUT_SCALE_TO_FIT);
    EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(source)).setEffects(new Effects(Collections.emptyList(), Collections.singletonList(resize))).build();
    try {
      // With fallback disabled, the encoder factory will not substitute other encoder settings
      // when the requested ones are unsupported.
      transformer = new Transformer.Builder(context).setVideoMimeType(MimeTypes.VIDEO_H264).setAudioMimeType(MimeTypes.AUDIO_AAC)
          .setEncoderFactory(new DefaultEncoderFactory.Builder(context).setEnableFallback(false).build())
          .addListener(new Transformer.Listener() {
            @Override public void onCompleted(Composition composition, ExportResult result) {
              // output is cleared so that a later cancel does not delete the finished file, which
              // the background check now owns.
              transformer = null; output = null;
              io.execute(() -> {
                try {
                  if (!target.exists() || target.length() == 0 || target.length() > MAX_BYTES) throw new IOException("Prepared video exceeds 200 MB. Choose a shorter video.");
                  // Running the output through inspect and VideoPolicy again also re-applies the
                  // single-track and two-minute rules to the converted file.
                  Info check = inspect(Uri.fromFile(target));
                  if (VideoPolicy.evaluate(check.width, check.height, check.codec, check.container) != VideoPolicy.Action.DIRECT) throw new IOException("This phone could not prepare a compatible 720p video.");
                  main.post(() -> { if (run == generation) listener.ready(target); else target.delete(); });
                } catch (Exception e) {
                  target.delete(); main.post(() -> { if (run == generation) listener.error(e.getMessage()); });
                }
              });
            }
            @Override public void onError(Composition composition, ExportResult result, ExportException exception) {
              transformer = null; output = null; target.delete();
              if (run == generation) listener.error("This phone could not convert this video. Try recording in 720p H.264.");
            }
          }).build();
      transformer.start(item, target.getAbsolutePath());
      // Progress is polled every 250 ms. Polling stops once the transformer is cleared by
      // completion, error or cancel, or once the run goes stale.
      main.post(new Runnable() { @Override public void run() {
        if (run != generation || transformer == null) return;
        ProgressHolder progress = new ProgressHolder();
        int code = transformer.getProgress(progress);
        listener.progress(code == Transformer.PROGRESS_STATE_AVAILABLE ? progress.progress : -1);
        main.postDelayed(this, 250);
      } });
    } catch (Exception e) {
      // Here the error is reported directly, without a generation check.
      cancel(); target.delete(); listener.error("Could not start video preparation on this phone.");
    }
  }

  public void cancel() {
    // generation is incremented before anything else, so checks already in flight see the
    // mismatch.
    generation++;
    if (transformer != null) { transformer.cancel(); transformer = null; }
    if (output != null) { output.delete(); output = null; }
  }
  /**
   * After close the instance cannot be reused, because the shut-down executor rejects new tasks.
   */
  public void close() { cancel(); io.shutdownNow(); }

  /**
   * width and height are already corrected for rotation, and duration is in milliseconds.
   */
  private static final class Info { String codec, container; int width, height; long duration; }
}
