// Stand-in for Fresco's SimpleDraweeView (com.facebook.drawee.view): an ImageView that shows the image at a Uri through a DraweeController.
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;

public class SimpleDraweeView extends ImageView
{
    private GenericDraweeHierarchy mHierarchy;
    private DraweeController mController;

    public SimpleDraweeView(Context context)
    {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the image at uri (file, content, android.resource, http or https); null shows none
     */
    @Override
    public void setImageURI(Uri uri)
    {
        setController(Fresco.newDraweeControllerBuilder().setUri(uri).setOldController(getController()).build());
    }

    public DraweeController getController()
    {
        return mController;
    }

    /**
     * Drops the current image and has the new controller load its own
     */
    public void setController(DraweeController controller)
    {
        if (controller == mController)
        {
            return;
        }
        if (mController != null)
        {
            mController.setHierarchy(null);
        }
        mController = controller;
        getHierarchy().setImage(null);
        if (controller != null)
        {
            controller.setHierarchy(getHierarchy());
        }
    }

    public GenericDraweeHierarchy getHierarchy()
    {
        if (mHierarchy == null)
        {
            mHierarchy = new GenericDraweeHierarchy(this);
        }
        return mHierarchy;
    }
}
