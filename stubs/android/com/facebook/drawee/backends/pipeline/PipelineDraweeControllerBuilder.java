// Stand-in for Fresco's PipelineDraweeControllerBuilder (com.facebook.drawee.backends.pipeline): builds the controller that loads an image (and a low-resolution one first).
package com.facebook.drawee.backends.pipeline;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.concurrent.Executor;

/**
 * Real Fresco's builder has many more options; this stub offers only five setters.
 */
public class PipelineDraweeControllerBuilder
{
    private final Context mContext;
    private final Executor mExecutor;
    private ImageRequest mImageRequest;
    private ImageRequest mLowResImageRequest;
    private ControllerListener<? super ImageInfo> mControllerListener;

    PipelineDraweeControllerBuilder(Context context, Executor executor)
    {
        mContext = context;
        mExecutor = executor;
    }

    public PipelineDraweeControllerBuilder setUri(Uri uri)
    {
        mImageRequest = ImageRequest.fromUri(uri);
        return this;
    }

    public PipelineDraweeControllerBuilder setImageRequest(ImageRequest imageRequest)
    {
        mImageRequest = imageRequest;
        return this;
    }

    public PipelineDraweeControllerBuilder setLowResImageRequest(ImageRequest lowResImageRequest)
    {
        mLowResImageRequest = lowResImageRequest;
        return this;
    }

    /**
     * Every build makes a new controller, so the old one is not reused
     */
    public PipelineDraweeControllerBuilder setOldController(DraweeController oldController)
    {
        // Real Fresco's build would reinitialize and return that old controller instead of a new
        // one.
        return this;
    }

    public PipelineDraweeControllerBuilder setControllerListener(ControllerListener<? super ImageInfo> listener)
    {
        mControllerListener = listener;
        return this;
    }

    public DraweeController build()
    {
        return new PipelineDraweeController(mContext, mExecutor, mImageRequest, mLowResImageRequest, mControllerListener);
    }
}
