// Stand-in for Fresco's ImageRequestBuilder (com.facebook.imagepipeline.request): builds an ImageRequest.
package com.facebook.imagepipeline.request;

import android.net.Uri;

import com.facebook.imagepipeline.common.ImageDecodeOptions;

public class ImageRequestBuilder
{
    private final Uri mSourceUri;

    private ImageRequestBuilder(Uri sourceUri)
    {
        mSourceUri = sourceUri;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri)
    {
        return new ImageRequestBuilder(uri);
    }

    /**
     * The only option the app sets (decode the preview frame) is what the stand-in's decoder does anyway
     */
    public ImageRequestBuilder setImageDecodeOptions(ImageDecodeOptions options)
    {
        return this;
    }

    public ImageRequest build()
    {
        return new ImageRequest(mSourceUri);
    }
}
