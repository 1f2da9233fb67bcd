package com.fenvira.app;

/** Decides whether a picked video can be used as is or must be converted. */
public final class VideoPolicy {
    public enum Action { DIRECT, CONVERT }

    /**
     * Throws for unreadable or non-portrait sizes, with square counted as landscape. Only H.264
     * MP4 within 720x1280 is used directly, so 1080x1920 is converted.
     */
    public static Action evaluate(int width, int height, String videoCodec, String container) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Could not read the video dimensions.");
        if (width >= height) throw new IllegalArgumentException("Choose a vertical video. Landscape and square videos are not supported.");
        if (width <= 720 && height <= 1280 && "video/avc".equals(videoCodec) && "video/mp4".equals(container)) return Action.DIRECT;
        return Action.CONVERT;
    }

    private VideoPolicy() {}
}
