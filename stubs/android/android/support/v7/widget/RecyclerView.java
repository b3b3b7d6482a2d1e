// Stand-in for the Android support library's RecyclerView (android.support.v7.widget): a vertical list that creates and binds a view holder per item through its Adapter and attaches the views of the items in sight.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Holders are never recycled. One holder and view exist for every adapter position, unlike the
 * library, which creates only enough for the items on screen and rebinds them as they scroll in.
 */
public class RecyclerView extends ViewGroup
{
    private Adapter mAdapter;
    private LayoutManager mLayout;
    // one holder per adapter position, in order
    final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private final ArrayList<ItemDecoration> mItemDecorations = new ArrayList<>();
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<>();
    // height of all items with their margins and decorations
    private int mContentHeight;
    // how far the items are scrolled up
    private int mScrollOffset;
    // adapter positions of the first and last item in sight, -1 when none
    int mFirstVisible = -1;
    int mLastVisible = -1;

    public RecyclerView(Context context)
    {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // item decorations draw in onDraw
        setWillNotDraw(false);
    }

    /**
     * The list measures its items whenever they change, so a fixed size changes nothing here
     */
    public void setHasFixedSize(boolean hasFixedSize)
    {
    }

    public void setLayoutManager(LayoutManager layout)
    {
        // A null layout manager throws here, while the library accepts null to detach the current
        // one.
        mLayout = layout;
        layout.mRecyclerView = this;
        requestLayout();
    }

    /**
     * Changes show at once, without animation
     */
    public void setItemAnimator(ItemAnimator animator)
    {
    }

    public void addItemDecoration(ItemDecoration decor)
    {
        mItemDecorations.add(decor);
        requestLayout();
        invalidate();
    }

    public void addOnScrollListener(OnScrollListener listener)
    {
        mScrollListeners.add(listener);
    }

    public void setAdapter(Adapter adapter)
    {
        if (mAdapter != null)
        {
            mAdapter.mRecyclerView = null;
        }
        for (ViewHolder holder : mHolders)
        {
            holder.mOwner = null;
        }
        mHolders.clear();
        removeAllViews();
        mScrollOffset = 0;
        mAdapter = adapter;
        if (adapter != null)
        {
            adapter.mRecyclerView = this;
            onDataSetChanged();
        }
    }

    /**
     * @return the adapter position of an item view, -1 if it is not one of this list's items
     */
    public int getChildAdapterPosition(View child)
    {
        for (int i = 0; i < mHolders.size(); i++)
        {
            if (mHolders.get(i).itemView == child)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scrolls the items by y pixels (positive: towards the end of the list), as far as they go
     */
    @Override
    public void scrollBy(int x, int y)
    {
        // This scrolls even when no layout manager is set, whereas the library logs an error and
        // does nothing.
        int old = mScrollOffset;
        mScrollOffset = clampScroll(old + y);
        if (mScrollOffset != old)
        {
            layoutItems();
            invalidate();
            dispatchScrolled(0, mScrollOffset - old);
        }
    }

    // ---------------------------------- adapter changes ----------------------------------

    private ViewHolder createHolder(int position)
    {
        int viewType = mAdapter.getItemViewType(position);
        ViewHolder holder = mAdapter.onCreateViewHolder(this, viewType);
        holder.mItemViewType = viewType;
        holder.mOwner = this;
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (!checkLayoutParams(lp))
        {
            holder.itemView.setLayoutParams(lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp));
        }
        return holder;
    }

    @SuppressWarnings("unchecked")
    private void bind(ViewHolder holder, int position)
    {
        mAdapter.onBindViewHolder(holder, position);
    }

    /**
     * Rebinds the holder at position, or replaces it by a new one if its view type changed
     */
    private void rebind(int position)
    {
        ViewHolder holder = mHolders.get(position);
        if (holder.mItemViewType != mAdapter.getItemViewType(position))
        {
            holder.mOwner = null;
            holder = createHolder(position);
            mHolders.set(position, holder);
        }
        bind(holder, position);
    }

    /**
     * Every item is bound at once, so onBindViewHolder runs once per position on each
     * notifyDataSetChanged, whereas the library binds only the items it lays out. Holders past the
     * new count are dropped, and their getLayoutPosition turns -1.
     */
    void onDataSetChanged()
    {
        int count = mAdapter.getItemCount();
        while (mHolders.size() > count)
        {
            mHolders.remove(mHolders.size() - 1).mOwner = null;
        }
        for (int i = 0; i < count; i++)
        {
            if (i < mHolders.size())
            {
                rebind(i);
            }
            else
            {
                ViewHolder holder = createHolder(i);
                mHolders.add(holder);
                bind(holder, i);
            }
        }
        requestLayout();
    }

    void onItemChanged(int position)
    {
        rebind(position);
        requestLayout();
    }

    void onItemInserted(int position)
    {
        ViewHolder holder = createHolder(position);
        mHolders.add(position, holder);
        bind(holder, position);
        requestLayout();
    }

    void onItemRemoved(int position)
    {
        mHolders.remove(position).mOwner = null;
        requestLayout();
    }

    // ---------------------------------- measure, layout, draw ----------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int parentWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int parentHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mContentHeight = 0;
        // Every item is measured on each pass, not only those in sight as in the library, so
        // mContentHeight is exact.
        for (ViewHolder holder : mHolders)
        {
            View view = holder.itemView;
            Rect insets = holder.mDecorInsets;
            insets.setEmpty();
            Rect itemOffsets = new Rect();
            for (ItemDecoration decor : mItemDecorations)
            {
                itemOffsets.setEmpty();
                decor.getItemOffsets(itemOffsets, view, this);
                insets.left += itemOffsets.left;
                insets.top += itemOffsets.top;
                insets.right += itemOffsets.right;
                insets.bottom += itemOffsets.bottom;
            }
            MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
            view.measure(getChildMeasureSpec(parentWidthSpec, getPaddingLeft() + getPaddingRight()
                            + lp.leftMargin + lp.rightMargin + insets.left + insets.right, lp.width),
                    getChildMeasureSpec(parentHeightSpec, 0, lp.height));
            mContentHeight += insets.top + lp.topMargin + view.getMeasuredHeight() + lp.bottomMargin + insets.bottom;
        }
        int height;
        int wanted = mContentHeight + getPaddingTop() + getPaddingBottom();
        switch (MeasureSpec.getMode(heightMeasureSpec))
        {
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;

            case MeasureSpec.AT_MOST:
                height = Math.min(wanted, MeasureSpec.getSize(heightMeasureSpec));
                break;

            default:
                height = wanted;
                break;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        mScrollOffset = clampScroll(mScrollOffset);
        if (layoutItems())
        {
            // the range of items in sight changed
            dispatchScrolled(0, 0);
        }
    }

    private int getViewportHeight()
    {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int clampScroll(int offset)
    {
        return Math.max(0, Math.min(offset, mContentHeight - getViewportHeight()));
    }

    /**
     * Attaches the views of the items in sight (and detaches the others) and positions them
     *
     * @return true if the first or last item in sight changed
     */
    private boolean layoutItems()
    {
        int viewportTop = mScrollOffset;
        int viewportBottom = mScrollOffset + getViewportHeight();
        int first = -1;
        int last = -1;
        int[] tops = new int[mHolders.size()];
        int y = 0;
        for (int i = 0; i < mHolders.size(); i++)
        {
            ViewHolder holder = mHolders.get(i);
            MarginLayoutParams lp = (MarginLayoutParams) holder.itemView.getLayoutParams();
            int slotTop = y;
            tops[i] = y + holder.mDecorInsets.top + lp.topMargin;
            y = tops[i] + holder.itemView.getMeasuredHeight() + lp.bottomMargin + holder.mDecorInsets.bottom;
            if (y > viewportTop && slotTop < viewportBottom)
            {
                if (first == -1)
                {
                    first = i;
                }
                last = i;
            }
        }

        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            int position = getChildAdapterPosition(getChildAt(i));
            if (position == -1 || position < first || position > last)
            {
                removeViewInLayout(getChildAt(i));
            }
        }
        for (int i = first, index = 0; i != -1 && i <= last; i++, index++)
        {
            View view = mHolders.get(i).itemView;
            if (view.getParent() == null)
            {
                addViewInLayout(view, index, view.getLayoutParams(), true);
            }
            MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
            int left = getPaddingLeft() + mHolders.get(i).mDecorInsets.left + lp.leftMargin;
            int top = getPaddingTop() + tops[i] - mScrollOffset;
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }

        boolean rangeChanged = first != mFirstVisible || last != mLastVisible;
        mFirstVisible = first;
        mLastVisible = last;
        return rangeChanged;
    }

    private void dispatchScrolled(int dx, int dy)
    {
        for (OnScrollListener listener : new ArrayList<>(mScrollListeners))
        {
            listener.onScrolled(this, dx, dy);
        }
    }

    @Override
    public void onDraw(Canvas c)
    {
        super.onDraw(c);
        for (ItemDecoration decor : mItemDecorations)
        {
            decor.onDraw(c, this);
        }
    }

    // canScrollVertically() reads these

    @Override
    protected int computeVerticalScrollRange()
    {
        return mContentHeight;
    }

    @Override
    protected int computeVerticalScrollOffset()
    {
        return mScrollOffset;
    }

    @Override
    protected int computeVerticalScrollExtent()
    {
        return getViewportHeight();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // Item views without layout params fill the width here, whereas the library's
        // LinearLayoutManager gives wrap-content in both directions.
        return new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    // ---------------------------------- nested types ----------------------------------

    public static abstract class Adapter<VH extends ViewHolder>
    {
        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position)
        {
            return 0;
        }

        /**
         * These notify methods act on the list at once, with no check for being inside a layout or
         * scroll, whereas the library throws IllegalStateException there.
         */
        public final void notifyDataSetChanged()
        {
            if (mRecyclerView != null)
            {
                mRecyclerView.onDataSetChanged();
            }
        }

        public final void notifyItemChanged(int position)
        {
            if (mRecyclerView != null)
            {
                mRecyclerView.onItemChanged(position);
            }
        }

        public final void notifyItemInserted(int position)
        {
            if (mRecyclerView != null)
            {
                mRecyclerView.onItemInserted(position);
            }
        }

        public final void notifyItemRemoved(int position)
        {
            if (mRecyclerView != null)
            {
                mRecyclerView.onItemRemoved(position);
            }
        }
    }

    public static abstract class ViewHolder
    {
        public final View itemView;
        RecyclerView mOwner;
        int mItemViewType;
        final Rect mDecorInsets = new Rect();

        public ViewHolder(View itemView)
        {
            this.itemView = itemView;
        }

        /**
         * @return the holder's position in the list, -1 once it left the list
         */
        public final int getLayoutPosition()
        {
            // The position comes from a search of the holder list, so it reflects an insertion or
            // removal at once, whereas the library reports the position as of the last layout
            // pass.
            return mOwner != null ? mOwner.mHolders.indexOf(this) : -1;
        }

        public final int getItemViewType()
        {
            return mItemViewType;
        }
    }

    public static abstract class LayoutManager
    {
        RecyclerView mRecyclerView;

        public int getItemCount()
        {
            return mRecyclerView != null && mRecyclerView.mAdapter != null ? mRecyclerView.mAdapter.getItemCount() : 0;
        }
    }

    public static abstract class ItemDecoration
    {
        /**
         * Space to leave around an item view
         */
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent)
        {
            outRect.set(0, 0, 0, 0);
        }

        /**
         * Draws under the item views
         */
        public void onDraw(Canvas c, RecyclerView parent)
        {
        }
    }

    public static abstract class OnScrollListener
    {
        /**
         * Called after a scroll by (dx, dy), and with (0, 0) when a layout changed the items in sight
         */
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
        }
    }

    public static abstract class ItemAnimator
    {
    }
}
