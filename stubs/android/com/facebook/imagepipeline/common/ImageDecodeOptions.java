// Stand-in for Fresco's ImageDecodeOptions (com.facebook.imagepipeline.common): how an image is decoded.
package com.facebook.imagepipeline.common;

public class ImageDecodeOptions
{
    ImageDecodeOptions()
    {
    }

    public static ImageDecodeOptionsBuilder newBuilder()
    {
        return new ImageDecodeOptionsBuilder();
    }
}
