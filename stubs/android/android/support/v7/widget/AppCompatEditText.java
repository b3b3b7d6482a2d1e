// Stand-in for the Android support library's AppCompatEditText (android.support.v7.widget): the framework EditText.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Unlike the support widget, no compat background tinting is offered.
 */
public class AppCompatEditText extends EditText
{
    public AppCompatEditText(Context context)
    {
        super(context);
    }

    public AppCompatEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
