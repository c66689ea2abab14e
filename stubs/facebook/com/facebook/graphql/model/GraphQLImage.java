/* Stand-in of the Facebook app (not to be had here): a GraphQL model read by getCachedString. */
package com.facebook.graphql.model;

import com.facebook.graphql.modelutil.BaseModelWithTree;

public final class GraphQLImage extends BaseModelWithTree {}
