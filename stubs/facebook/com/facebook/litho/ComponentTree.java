/* Stand-in of the Facebook app (not to be had here): a Litho component tree, shared by the views and surfaces it renders. */
package com.facebook.litho;

public final class ComponentTree {}
