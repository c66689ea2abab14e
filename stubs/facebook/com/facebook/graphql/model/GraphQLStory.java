/* Stand-in of the Facebook app (not to be had here): a feed story with its title, message, actors and attached media. */
package com.facebook.graphql.model;

import com.facebook.graphql.modelutil.BaseModelWithTree;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class GraphQLStory extends BaseModelWithTree {
    public GraphQLTextWithEntities getTitle() {
        return ((BaseModelWithTree) this).getCachedModel(110371416, GraphQLTextWithEntities.class);
    }

    public GraphQLTextWithEntities getMessage() {
        return ((BaseModelWithTree) this).getCachedModel(954925063, GraphQLTextWithEntities.class);
    }

    @SuppressWarnings("unchecked")
    public ImmutableList<GraphQLActor> getActors() {
        List<GraphQLActor> actors = ((BaseModelWithTree) this).getCachedModel(-1422944994, List.class);
        return actors == null ? ImmutableList.of() : ImmutableList.copyOf(actors);
    }

    public GraphQLMedia getAttachedMedia() {
        return ((BaseModelWithTree) this).getCachedModel(103772132, GraphQLMedia.class);
    }
}
