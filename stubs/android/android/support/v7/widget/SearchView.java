// Stand-in for the Android support library's SearchView (android.support.v7.widget): the framework android.widget.SearchView, OnQueryTextListener included.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView
{
    public SearchView(Context context)
    {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
