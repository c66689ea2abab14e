/* Stand-in of the Facebook app (not to be had here): a view rendering a Litho component tree. */
package com.facebook.litho;

import android.content.Context;
import android.widget.FrameLayout;

public class LithoView extends FrameLayout {
    public ComponentTree tree;

    public LithoView(Context context, ComponentTree tree) {
        super(context);
        this.tree = tree;
    }
}
