// Stand-in for Fresco's ImageDecodeOptionsBuilder (com.facebook.imagepipeline.common): builds ImageDecodeOptions.
package com.facebook.imagepipeline.common;

public class ImageDecodeOptionsBuilder
{
    ImageDecodeOptionsBuilder()
    {
    }

    /**
     * The stand-in's decoder (BitmapFactory) only ever decodes the first frame of an animation
     */
    public ImageDecodeOptionsBuilder setDecodePreviewFrame(boolean decodePreviewFrame)
    {
        return this;
    }

    public ImageDecodeOptions build()
    {
        return new ImageDecodeOptions();
    }
}
