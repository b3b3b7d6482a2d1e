// Stand-in for Fresco's ImageInfo (com.facebook.imagepipeline.image): describes a loaded image to a ControllerListener.
package com.facebook.imagepipeline.image;

public interface ImageInfo
{
}
