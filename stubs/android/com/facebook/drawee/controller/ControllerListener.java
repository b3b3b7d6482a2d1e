// Stand-in for Fresco's ControllerListener (com.facebook.drawee.controller): told when a controller's final image is shown or fails.
package com.facebook.drawee.controller;

import android.graphics.drawable.Animatable;

public interface ControllerListener<INFO>
{
    void onFinalImageSet(String id, INFO imageInfo, Animatable animatable);

    void onFailure(String id, Throwable throwable);
}
