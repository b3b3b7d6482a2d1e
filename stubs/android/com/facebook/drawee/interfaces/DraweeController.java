// Stand-in for Fresco's DraweeController (com.facebook.drawee.interfaces): loads an image into the hierarchy of the view it is set on.
package com.facebook.drawee.interfaces;

import com.facebook.drawee.generic.GenericDraweeHierarchy;

public interface DraweeController
{
    /**
     * Set by the view: the controller starts loading into the hierarchy; null detaches it, and later results are dropped
     */
    void setHierarchy(GenericDraweeHierarchy hierarchy);
}
