// Stand-in for the Android support design library's Snackbar (android.support.design.widget): shows its text as a Toast.
package android.support.design.widget;

import android.view.View;
import android.widget.Toast;

public final class Snackbar
{
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final Toast mToast;

    private Snackbar(Toast toast)
    {
        mToast = toast;
    }

    public static Snackbar make(View view, CharSequence text, int duration)
    {
        return new Snackbar(Toast.makeText(view.getContext(), text,
                duration == LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
    }

    public void show()
    {
        mToast.show();
    }
}
