// Stand-in for the phone maker's fork of Material's spring overscroll layout
// (com.google.android.material.edgeeffect.SpringRelativeLayout), which Maven does not serve. It
// keeps the platform's edge effects instead of the spring animation.
package com.google.android.material.edgeeffect;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RelativeLayout whose children can overscroll.
 */
public class SpringRelativeLayout extends RelativeLayout {

    /**
     * Ids of the children that overscroll.
     */
    private final SparseBooleanArray springViews = new SparseBooleanArray();

    /**
     * Create the layout.
     */
    public SpringRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Let the child with the id overscroll.
     */
    public void addSpringView(int id) {
        springViews.put(id, true);
    }

    /**
     * Edge effect factory for a RecyclerView child.
     */
    public RecyclerView.EdgeEffectFactory createEdgeEffectFactory() {
        return new RecyclerView.EdgeEffectFactory();
    }
}
