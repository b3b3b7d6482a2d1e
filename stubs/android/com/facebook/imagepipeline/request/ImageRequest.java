// Stand-in for Fresco's ImageRequest (com.facebook.imagepipeline.request): the image to load, by Uri.
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequest
{
    private final Uri mSourceUri;

    ImageRequest(Uri sourceUri)
    {
        mSourceUri = sourceUri;
    }

    /**
     * @return a request for the image at uri, null for a null uri
     */
    public static ImageRequest fromUri(Uri uri)
    {
        return uri != null ? new ImageRequest(uri) : null;
    }

    public Uri getSourceUri()
    {
        return mSourceUri;
    }
}
