// Stand-in for android-crop's Crop (com.soundcloud.android.crop): picks an image and starts CropImageActivity on it; reads the crop result.
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class Crop
{
    public static final int REQUEST_CROP = 6709;
    public static final int REQUEST_PICK = 9162;
    public static final int RESULT_ERROR = 404;

    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";
    static final String EXTRA_MAX_X = "max_x";
    static final String EXTRA_MAX_Y = "max_y";
    static final String EXTRA_ERROR = "error";

    private final Intent mCropIntent = new Intent();

    private Crop(Uri source, Uri destination)
    {
        mCropIntent.setData(source);
        mCropIntent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
    }

    /**
     * @param source      image to crop
     * @param destination where the cropped JPEG is written
     */
    public static Crop of(Uri source, Uri destination)
    {
        return new Crop(source, destination);
    }

    public Crop withAspect(int x, int y)
    {
        mCropIntent.putExtra(EXTRA_ASPECT_X, x);
        mCropIntent.putExtra(EXTRA_ASPECT_Y, y);
        return this;
    }

    public Crop asSquare()
    {
        return withAspect(1, 1);
    }

    public Crop withMaxSize(int width, int height)
    {
        mCropIntent.putExtra(EXTRA_MAX_X, width);
        mCropIntent.putExtra(EXTRA_MAX_Y, height);
        return this;
    }

    /**
     * The result comes back to the activity's onActivityResult with REQUEST_CROP
     */
    public void start(Activity activity)
    {
        mCropIntent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(mCropIntent, REQUEST_CROP);
    }

    /**
     * Asks for an image; the result's data is its Uri, back with REQUEST_PICK
     */
    public static void pickImage(Activity activity)
    {
        // With no app to pick an image this throws ActivityNotFoundException; android-crop catches
        // it and shows an error toast instead.
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK);
    }

    public static Uri getOutput(Intent result)
    {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    public static Throwable getError(Intent result)
    {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }
}
