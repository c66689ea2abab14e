/* Stand-in of the Facebook app (not to be had here): turns a content bundle into its GraphQLMedia model. */
package X;

import com.facebook.graphql.model.GraphQLMedia;
import com.facebook.graphql.model.GraphQLStory;

public final class MediaConverter {
    public static GraphQLMedia toMedia(ContentBundle bundle) {
        Object direct = bundle.extra("GraphQLMedia");
        if (direct instanceof GraphQLMedia) return (GraphQLMedia) direct;
        GraphQLStory story = storyOf(bundle);
        return story == null ? null : mediaOf(story);
    }

    public static GraphQLStory storyOf(ContentBundle bundle) {
        return bundle.story;
    }

    public static GraphQLMedia mediaOf(GraphQLStory story) {
        return story.getAttachedMedia();
    }
}
