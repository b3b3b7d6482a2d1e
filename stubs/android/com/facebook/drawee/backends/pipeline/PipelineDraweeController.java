// Stand-in for Fresco's PipelineDraweeController (com.facebook.drawee.backends.pipeline): decodes local images (file, content, android.resource) at once and fetches http(s) ones off the main thread, then shows them.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

class PipelineDraweeController implements DraweeController
{
    private static final AtomicInteger sIdCounter = new AtomicInteger();

    private final String mId = "controller_" + sIdCounter.incrementAndGet();
    private final Context mContext;
    private final Executor mExecutor;
    private final ImageRequest mImageRequest;
    private final ImageRequest mLowResImageRequest;
    private final ControllerListener<? super ImageInfo> mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private GenericDraweeHierarchy mHierarchy;
    private boolean mFinalImageSet;

    PipelineDraweeController(Context context, Executor executor, ImageRequest imageRequest,
                             ImageRequest lowResImageRequest, ControllerListener<? super ImageInfo> listener)
    {
        mContext = context;
        mExecutor = executor;
        mImageRequest = imageRequest;
        mLowResImageRequest = lowResImageRequest;
        mListener = listener;
    }

    @Override
    public void setHierarchy(GenericDraweeHierarchy hierarchy)
    {
        mHierarchy = hierarchy;
        mFinalImageSet = false;
        if (hierarchy != null)
        {
            load(mLowResImageRequest, false);
            load(mImageRequest, true);
        }
    }

    private void load(ImageRequest request, final boolean isFinal)
    {
        if (request == null)
        {
            return;
        }
        final Uri uri = request.getSourceUri();
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme))
        {
            mExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    Bitmap bitmap = null;
                    IOException error = null;
                    try
                    {
                        bitmap = fetch(uri);
                    }
                    catch (IOException e)
                    {
                        error = e;
                    }
                    final Bitmap result = bitmap;
                    final IOException failure = error;
                    mMainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            deliver(result, failure, isFinal);
                        }
                    });
                }
            });
        }
        else
        {
            // Local sources are opened and decoded at once on the calling thread, whereas Fresco
            // decodes every image on background threads; there is no memory or disk cache here
            // either, so each setHierarchy reads or downloads the image again.
            try
            {
                InputStream in = scheme == null || "file".equals(scheme)
                        ? new FileInputStream(uri.getPath())
                        : mContext.getContentResolver().openInputStream(uri);
                deliver(decode(in, uri), null, isFinal);
            }
            catch (IOException e)
            {
                deliver(null, e, isFinal);
            }
        }
    }

    private static Bitmap fetch(Uri uri) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            return decode(connection.getInputStream(), uri);
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static Bitmap decode(InputStream in, Uri uri) throws IOException
    {
        try
        {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
            {
                throw new IOException("Not an image: " + uri);
            }
            return bitmap;
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Shows a loaded image, unless this controller was detached meanwhile; a low-resolution image only until the final one
     */
    private void deliver(Bitmap bitmap, IOException error, boolean isFinal)
    {
        if (mHierarchy == null)
        {
            return;
        }
        if (error != null)
        {
            if (isFinal && mListener != null)
            {
                mListener.onFailure(mId, error);
            }
        }
        else if (isFinal)
        {
            mFinalImageSet = true;
            mHierarchy.setImage(new BitmapDrawable(mContext.getResources(), bitmap));
            if (mListener != null)
            {
                // The ImageInfo passed here is an empty object and the animatable is always null,
                // while Fresco reports the decoded image's width, height and quality and gives an
                // Animatable for animated images.
                mListener.onFinalImageSet(mId, new ImageInfo()
                {
                }, null);
            }
        }
        else if (!mFinalImageSet)
        {
            mHierarchy.setImage(new BitmapDrawable(mContext.getResources(), bitmap));
        }
    }
}
