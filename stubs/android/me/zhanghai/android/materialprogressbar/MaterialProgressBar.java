// Stand-in for materialprogressbar's MaterialProgressBar (me.zhanghai.android.materialprogressbar): the framework ProgressBar.
package me.zhanghai.android.materialprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MaterialProgressBar extends ProgressBar
{
    public MaterialProgressBar(Context context)
    {
        super(context);
    }

    /**
     * Library attributes such as mpb_progressStyle are not read here; only ProgressBar's own
     * apply.
     */
    public MaterialProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
