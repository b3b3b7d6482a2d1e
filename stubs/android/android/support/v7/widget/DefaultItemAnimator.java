// Stand-in for the Android support library's DefaultItemAnimator (android.support.v7.widget): the RecyclerView stand-in applies changes without animation.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator
{
    /**
     * Changes are never animated here
     */
    public void setSupportsChangeAnimations(boolean supportsChangeAnimations)
    {
    }
}
