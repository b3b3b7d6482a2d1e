// Stand-in for the Android support design library's FloatingActionButton (android.support.design.widget): an ImageButton that shows and hides.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton
{
    public FloatingActionButton(Context context)
    {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void show()
    {
        setVisibility(VISIBLE);
    }

    public void hide()
    {
        setVisibility(GONE);
    }
}
