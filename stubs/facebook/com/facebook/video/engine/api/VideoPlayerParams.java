/* Stand-in of the Facebook app (not to be had here): a video's parameters, as far as the module reads them. */
package com.facebook.video.engine.api;

import java.util.Map;

public final class VideoPlayerParams {
    public final String videoId;
    public final int videoDurationMs;

    public VideoPlayerParams(String videoId, int videoDurationMs) {
        this.videoId = videoId;
        this.videoDurationMs = videoDurationMs;
    }

    /** Logged with the player's events. */
    public void describe(Map<String, Object> out) {
        out.put("videoId", videoId);
        out.put("videoDurationMs", Integer.valueOf(videoDurationMs));
    }
}
