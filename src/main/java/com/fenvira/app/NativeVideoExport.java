/*
 * Runs a video export job for a web page over a message channel. The page starts a session with an
 * id, uploads a video and optional music as numbered Base64 chunks into cache files, asks for a
 * run, then reads the finished MP4 back in Base64 slices. All state lives in instance fields
 * shared by message, export and the Transformer callbacks. Checks on those fields enforce the
 * order start, input/chunk/end per track, run, read, release. Export trims the video and either
 * copies it as is or scales it to 720x1280 at 30 fps, optionally mixes in music, then verifies the
 * file it wrote.
 */
package com.fenvira.app;

import android.app.Activity;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.webkit.JavaScriptReplyProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collections;

import org.json.JSONObject;

final class NativeVideoExport {
    /**
     * Byte cap on the uploaded video and on the finished output: 200 × 1024 × 1024 = 209,715,200.
     */
    private static final long LIMIT = 200L * 1024 * 1024;
    private final Activity activity;
    /**
     * Main-looper handler that runs the half-second progress loop started in export.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Transformer transformer;
    /**
     * Temp files in the cache directory for the source video, the music and the result; clear
     * deletes each one that is non-null.
     */
    private File video;
    private File music;
    private File output;
    /**
     * Non-null only between "input" and "end", which blocks a second input and a run while a
     * transfer is open.
     */
    private OutputStream incoming;
    /**
     * Null means no session, so only "start" is accepted.
     */
    private String id;
    /**
     * Declared byte size of the current upload.
     */
    private long expected;
    private long received;
    /**
     * Number the next chunk must carry, reset to 0 on each input.
     */
    private int sequence;
    /**
     * True from just before transformer.start until completion, error or clear; while set, input,
     * run and read are refused.
     */
    private boolean running;
    NativeVideoExport(Activity activity) {
        this.activity = activity;
    }
    /**
     * Handles one JSON request and replies to it. "run" replies later through the Transformer
     * listener, or through the catch block if export throws. Any exception, including a missing
     * JSON key, clears the whole session and posts {"error": ...}.
     */
    void message(String body, JavaScriptReplyProxy reply) {
        try {
            JSONObject message = new JSONObject(body);
            String action = message.getString("action");
            if (action.equals("start")) {
                // Only one session at a time; a second start fails, and the catch block then
                // clears the active session as well.
                if (id != null) throw new IOException("Finish the current export first.");
                id = message.getString("id");
                // The id must be 36 characters of lowercase hex and hyphens; a failure here leaves
                // id null again through clear.
                if (!id.matches("[a-f0-9-]{36}")) throw new IOException("Invalid export.");
                reply.postMessage(ok().toString());
                return;
            }
            // Every other action must carry the active id; a mismatch fails and ends the session.
            if (id == null || !id.equals(message.getString("id"))) throw new IOException("Export expired.");
            if (action.equals("cancel")) {
                clear();
                reply.postMessage(ok().toString());
                return;
            }
            if (action.equals("input")) {
                // Uploads are refused once an output exists, so new inputs need a release first.
                if (incoming != null || running || output != null) throw new IOException("Export is busy.");
                String track = message.getString("track");
                expected = message.getLong("size");
                // Music may be at most 15,728,640 bytes (15 × 1024 × 1024), anything else LIMIT.
                // An unknown track name passes this check but is rejected just below.
                if (expected <= 0 || expected > (track.equals("music") ? 15728640L : LIMIT)) throw new IOException("Invalid file size.");
                // Each track may be uploaded once per session; a repeated or unknown track deletes
                // the file just created.
                File file = File.createTempFile("fenvira-export-", ".media", activity.getCacheDir());
                if (track.equals("video") && video == null) video = file;
                else if (track.equals("music") && music == null) music = file;
                else {
                    file.delete();
                    throw new IOException("Invalid input.");
                }
                incoming = new FileOutputStream(file);
                received = 0;
                sequence = 0;
            } else if (action.equals("chunk")) {
                // Chunks must be numbered 0, 1, 2 and so on; the post-increment runs even on a
                // mismatch, but the error clears the session anyway.
                if (incoming == null || message.getInt("sequence") != sequence++) throw new IOException("Invalid transfer sequence.");
                String data = message.getString("data");
                // At most 360,000 Base64 characters per chunk, which decode to at most 270,000
                // bytes.
                if (data.length() > 360000) throw new IOException("Chunk too large.");
                byte[] chunk = Base64.decode(data, Base64.DEFAULT);
                received += chunk.length;
                // The total is checked before writing, so the file never exceeds the declared
                // size. With expected 1000 and received 900, a 200-byte chunk gives 1100 and fails
                // unwritten.
                if (received > expected) throw new IOException("Invalid transfer size.");
                incoming.write(chunk);
            } else if (action.equals("end")) {
                // The upload must total exactly the declared byte count.
                if (incoming == null || received != expected) throw new IOException("Incomplete transfer.");
                incoming.close();
                incoming = null;
            } else if (action.equals("run")) {
                // Music is optional, but a finished video upload is required.
                if (running || incoming != null || video == null) throw new IOException("Video is not ready.");
                export(message.getJSONObject("settings"), reply);
                return;
            } else if (action.equals("read")) {
                if (running || output == null) throw new IOException("Export is not ready.");
                long offset = message.getLong("offset");
                // The page walks offset from 0 until it reaches the file length; an offset at or
                // past the end is an error.
                if (offset < 0 || offset >= output.length()) throw new IOException("Invalid output offset.");
                // The slice is the smaller of 262,144 bytes and what remains. A 600,000-byte file
                // read at offset 524,288 returns 75,712 bytes.
                byte[] chunk = new byte[(int) Math.min(256 * 1024, output.length() - offset)];
                try (RandomAccessFile source = new RandomAccessFile(output, "r")) {
                    source.seek(offset);
                    source.readFully(chunk);
                }
                reply.postMessage(ok().put("data", Base64.encodeToString(chunk, Base64.NO_WRAP)).toString());
                return;
            } else if (action.equals("release")) clear();
            else throw new IOException("Invalid export action.");
            reply.postMessage(ok().toString());
        } catch (Exception exception) {
            clear();
            // The reply is built by hand, with JSONObject.quote escaping the message; a null
            // message gets a generic text.
            reply.postMessage("{\"error\":" + JSONObject.quote(exception.getMessage() == null ? "Could not export video." : exception.getMessage()) + "}");
        }
    }
    private JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }
    /**
     * Reads the source metadata, validates orientation and length, computes the trim and chooses
     * copy or re-encode. It then builds a Composition with an optional music sequence and starts
     * the Transformer with a progress loop. The final result is posted by the listener.
     */
    private void export(JSONObject settings, JavaScriptReplyProxy reply) throws Exception {
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        int width;
        int height;
        int rotation;
        long duration;
        try {
            metadata.setDataSource(video.getAbsolutePath());
            // extractMetadata returns null for an absent key, and parseInt then throws, which
            // message reports as an error.
            width = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            duration = Long.parseLong(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            metadata.release();
        }
        // For a 90 or 270 degree rotation, swap the values so width and height describe the frame
        // as displayed.
        if (rotation == 90 || rotation == 270) {
            int value = width;
            width = height;
            height = value;
        }
        // The displayed frame must be taller than wide, and the duration must be in (0, 120100]
        // ms, allowing 100 ms past two minutes.
        if (width >= height || duration <= 0 || duration > 120100) throw new IOException("Choose a vertical video no longer than 2 minutes.");
        // trimStart and trimEnd arrive in seconds; start is clamped to at least 0 and end to at
        // most the duration. trimStart 1.5 and trimEnd 10 give start 1500, end 10000 and
        // durationMs 8500.
        long start = Math.max(0, (long) (settings.optDouble("trimStart", 0) * 1000));
        long end = Math.min(duration, (long) (settings.optDouble("trimEnd", duration / 1000.0) * 1000));
        // A non-positive end, such as trimEnd 0, means the clip runs to the end.
        if (end <= 0) end = duration;
        long durationMs = end - start;
        // A start past the end gives a negative length and is rejected here too.
        if (durationMs < 100) throw new IOException("Choose a longer clip.");
        boolean compatible = false;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(video.getAbsolutePath());
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                // compatible reflects the last AVC track seen. It needs exactly 720x1280 stored
                // with no rotation and at most 30 fps, and a missing frame rate counts as 30.
                if ("video/avc".equals(format.getString(MediaFormat.KEY_MIME))) {
                    int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
                    compatible = width == 720 && height == 1280 && rotation == 0 && frameRate <= 30;
                }
            }
        } finally {
            extractor.release();
        }
        // An untrimmed 720x1280 H.264 source at up to 30 fps is copied without re-encoding.
        boolean copyVideo = compatible && start == 0 && end >= duration - 50;
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(Uri.fromFile(video))
                .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setStartPositionMs(start).setEndPositionMs(end).build())
                .build();
        // No audio processors are used. Video effects are empty when copying, and otherwise hold
        // one Presentation that scales the frame to fit 720x1280 while keeping its aspect ratio.
        Effects effects = new Effects(Collections.emptyList(), copyVideo
                ? Collections.emptyList()
                : Collections.singletonList(Presentation.createForWidthAndHeight(720, 1280, Presentation.LAYOUT_SCALE_TO_FIT)));
        EditedMediaItem.Builder editedBuilder = new EditedMediaItem.Builder(mediaItem)
                .setRemoveAudio(settings.optInt("audioMuted", 0) == 1)
                .setEffects(effects);
        // The 30 fps target is set only when re-encoding.
        if (!copyVideo) editedBuilder.setFrameRate(30);
        EditedMediaItem edited = editedBuilder.build();
        // Forcing an audio track keeps the sequence producing audio even when the source audio is
        // removed or absent.
        EditedMediaItemSequence videoSequence = new EditedMediaItemSequence.Builder(edited)
                .experimentalSetForceAudioTrack(true)
                .build();
        Composition.Builder compositionBuilder = new Composition.Builder(videoSequence);
        if (music != null) {
            ChannelMixingAudioProcessor mixer = new ChannelMixingAudioProcessor();
            // musicVolume is clamped to the range 0 to 1, with a default of 0.7.
            float volume = (float) Math.max(0, Math.min(1, settings.optDouble("musicVolume", 0.7)));
            // One matrix for each input layout from 1 to 6 channels keeps the channel count and
            // scales the gain by volume.
            for (int channels = 1; channels <= 6; channels++)
                mixer.putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(channels, channels).scaleBy(volume));
            MediaItem musicItem = new MediaItem.Builder()
                    .setUri(Uri.fromFile(music))
                    .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setEndPositionMs(durationMs).build())
                    .build();
            EditedMediaItem musicClip = new EditedMediaItem.Builder(musicItem)
                    .setRemoveVideo(true)
                    .setEffects(new Effects(Collections.singletonList(mixer), Collections.emptyList()))
                    .build();
            // The music becomes a second sequence, mixed with the video sequence's audio.
            compositionBuilder = new Composition.Builder(videoSequence, new EditedMediaItemSequence.Builder(musicClip).build());
        }
        Composition composition = compositionBuilder
                .setTransmuxVideo(copyVideo)
                .build();
        if (output != null) output.delete();
        output = File.createTempFile("fenvira-final-", ".mp4", activity.getCacheDir());
        // createTempFile only reserves a unique name, and the file is deleted so the existence
        // check in onCompleted shows the Transformer actually wrote it.
        output.delete();
        running = true;
        transformer = new Transformer.Builder(activity)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(new DefaultEncoderFactory.Builder(activity)
                        .setEnableFallback(false)
                        .build())
                .addListener(new Transformer.Listener() {
                    @Override
                    public void onCompleted(Composition composition, ExportResult result) {
                        // Clearing running and transformer also stops the progress loop on its
                        // next tick.
                        running = false;
                        transformer = null;
                        try {
                            // The output must exist, be non-empty and be no larger than LIMIT.
                            if (!output.exists() || output.length() == 0 || output.length() > LIMIT)
                                throw new IOException("Final video exceeds 200 MB.");
                            MediaMetadataRetriever inspector = new MediaMetadataRetriever();
                            try {
                                inspector.setDataSource(output.getAbsolutePath());
                                int outputWidth = Integer.parseInt(inspector.extractMetadata(
                                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                int outputHeight = Integer.parseInt(inspector.extractMetadata(
                                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                // The result must be exactly 720x1280, in copy mode as well.
                                if (outputWidth != 720 || outputHeight != 1280)
                                    throw new IOException("The phone did not export 720p.");
                                MediaExtractor outputTracks = new MediaExtractor();
                                try {
                                    outputTracks.setDataSource(output.getAbsolutePath());
                                    int videoTracks = 0;
                                    int audioTracks = 0;
                                    for (int track = 0; track < outputTracks.getTrackCount(); track++) {
                                        MediaFormat format = outputTracks.getTrackFormat(track);
                                        String type = format.getString(MediaFormat.KEY_MIME);
                                        if (type != null && type.startsWith("video/")) {
                                            videoTracks++;
                                            if (!MimeTypes.VIDEO_H264.equals(type))
                                                throw new IOException("Final video is not H.264.");
                                        }
                                        if (type != null && type.startsWith("audio/")) {
                                            audioTracks++;
                                            if (!MimeTypes.AUDIO_AAC.equals(type))
                                                throw new IOException("Final audio is not AAC.");
                                        }
                                    }
                                    // There must be exactly one video track and at most one audio
                                    // track, with exactly one audio track when music was supplied.
                                    if (videoTracks != 1 || audioTracks > 1 || (music != null && audioTracks != 1))
                                        throw new IOException("Could not verify embedded music.");
                                } finally {
                                    outputTracks.release();
                                }
                                long outputDuration = Long.parseLong(inspector.extractMetadata(
                                        MediaMetadataRetriever.METADATA_KEY_DURATION));
                                // The output is kept until "release", "cancel" or another "run"
                                // so the page can read it. Duration is reported in seconds.
                                reply.postMessage(ok().put("complete", true)
                                    .put("size", output.length())
                                    .put("duration", outputDuration / 1000.0)
                                    .put("copied", copyVideo).toString());
                            } finally {
                                inspector.release();
                            }
                        } catch (Exception exception) {
                            // A failed check deletes every file, the output included.
                            clear();
                            reply.postMessage("{\"error\":" + JSONObject.quote(exception.getMessage()) + "}");
                        }
                    }
                    @Override
                    public void onError(Composition composition, ExportResult result, ExportException exception) {
                        // Any export error clears the session and posts a fixed message.
                        clear();
                        reply.postMessage("{\"error\":\"This phone could not export the video. Your draft is available to retry.\"}");
                    }
                }).build();
        transformer.start(composition, output.getAbsolutePath());
        main.post(new Runnable() {
            @Override
            public void run() {
                // The loop ends once running is false or transformer is null, that is after
                // completion, error or clear.
                if (!running || transformer == null) return;
                ProgressHolder progress = new ProgressHolder();
                int state = transformer.getProgress(progress);
                // Progress is posted as 0 to 100 when available and -1 otherwise, then rescheduled
                // every 500 ms.
                reply.postMessage("{\"progress\":" + (state == Transformer.PROGRESS_STATE_AVAILABLE ? progress.progress : -1) + "}");
                main.postDelayed(this, 500);
            }
        });
    }
    /**
     * Cancels any running Transformer, closes an open upload and ignores close errors, deletes
     * every temp file and drops the id, so the next request must be "start".
     */
    void clear() {
        running = false;
        if (transformer != null) {
            transformer.cancel();
            transformer = null;
        }
        try { if (incoming != null) incoming.close(); } catch (IOException ignored) {}
        incoming = null;
        for (File file : new File[]{video, music, output}) if (file != null) file.delete();
        video = music = output = null;
        id = null;
    }
}
