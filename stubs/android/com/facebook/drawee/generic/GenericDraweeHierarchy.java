// Stand-in for Fresco's GenericDraweeHierarchy (com.facebook.drawee.generic): what a SimpleDraweeView shows, the loaded image with an optional overlay on top.
package com.facebook.drawee.generic;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

public class GenericDraweeHierarchy
{
    private final ImageView mView;
    private Drawable mImage;
    private Drawable mOverlay;

    public GenericDraweeHierarchy(ImageView view)
    {
        mView = view;
    }

    /**
     * @param image the loaded image, or null for none
     */
    public void setImage(Drawable image)
    {
        mImage = image;
        show();
    }

    public void setControllerOverlay(Drawable overlay)
    {
        mOverlay = overlay;
        show();
    }

    private void show()
    {
        if (mImage != null && mOverlay != null)
        {
            mView.setImageDrawable(new LayerDrawable(new Drawable[]{mImage, mOverlay}));
        }
        else
        {
            mView.setImageDrawable(mImage != null ? mImage : mOverlay);
        }
    }
}
