/*
 * Holds one mutable spacing value for a RecyclerView item decoration; no offset or drawing method
 * is overridden here.
 */
package com.ixlalor.lib.widget.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

public class OPItemDecoration extends RecyclerView.ItemDecoration {

    protected int mSpace = 0;

    public OPItemDecoration(int space) {
        mSpace = space;
    }

    public void setSpace(int space) {
        mSpace = space;
    }

    public int getSpace() {
        return mSpace;
    }
}
