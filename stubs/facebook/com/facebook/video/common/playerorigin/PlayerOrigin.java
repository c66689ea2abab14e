/* Stand-in of the Facebook app (not to be had here): where a player was created, such as fb_shorts_viewer for a reel. */
package com.facebook.video.common.playerorigin;

public final class PlayerOrigin {
    public final String family;
    public final String name;

    public PlayerOrigin(String family, String name) {
        this.family = family;
        this.name = name;
    }
}
