/* Stand-in of the Facebook app (not to be had here): what a player plays: its parameters, extras and story. */
package X;

import com.facebook.graphql.model.GraphQLMedia;
import com.facebook.graphql.model.GraphQLStory;
import com.facebook.video.engine.api.VideoPlayerParams;

import java.util.HashMap;

public final class ContentBundle {
    public final VideoPlayerParams params;
    public final HashMap<String, Object> extras = new HashMap<>();
    public GraphQLStory story;

    public ContentBundle(VideoPlayerParams params) {
        this.params = params;
    }

    public Object extra(String key) {
        return extras.get(key);
    }

    public GraphQLMedia media() {
        return MediaConverter.toMedia(this);
    }
}
