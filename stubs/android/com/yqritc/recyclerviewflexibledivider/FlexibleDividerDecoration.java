// Stand-in for recyclerview-flexibledivider's FlexibleDividerDecoration (com.yqritc.recyclerviewflexibledivider): base of the dividers and the callbacks that tune them per item.
package com.yqritc.recyclerviewflexibledivider;

import android.support.v7.widget.RecyclerView;

public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration
{
    public interface VisibilityProvider
    {
        /**
         * @return true to leave the divider below the item undrawn (its space stays)
         */
        boolean shouldHideDivider(int position, RecyclerView parent);
    }

    public interface SizeProvider
    {
        int dividerSize(int position, RecyclerView parent);
    }
}
