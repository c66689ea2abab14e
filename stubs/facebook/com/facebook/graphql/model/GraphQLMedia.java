/* Stand-in of the Facebook app (not to be had here): a video's GraphQL model with its title, owner, message and image getters. */
package com.facebook.graphql.model;

import com.facebook.graphql.modelutil.BaseModelWithTree;

public final class GraphQLMedia extends BaseModelWithTree {
    public GraphQLTextWithEntities getTitle() {
        return ((BaseModelWithTree) this).getCachedModel(110371416, GraphQLTextWithEntities.class);
    }

    public GraphQLActor getOwner() {
        return ((BaseModelWithTree) this).getCachedModel(106164915, GraphQLActor.class);
    }

    public GraphQLTextWithEntities getMessage() {
        return ((BaseModelWithTree) this).getCachedModel(954925063, GraphQLTextWithEntities.class);
    }

    public GraphQLImage getImage() {
        return ((BaseModelWithTree) this).getCachedModel(100313435, GraphQLImage.class);
    }
}
