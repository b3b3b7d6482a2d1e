// Stand-in for android-crop's CropImageActivity (com.soundcloud.android.crop): crops the middle of the image to the asked aspect, scales it down to the maximum size and writes it as JPEG to the output Uri; no UI to move the crop.
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try
        {
            Bitmap source;
            try (InputStream in = open(intent.getData()))
            {
                // Decoding, cropping and writing all run in onCreate on the main thread, on the
                // full-size image with its EXIF orientation ignored, while android-crop samples
                // large images down, applies the EXIF rotation and saves in the background.
                source = BitmapFactory.decodeStream(in);
            }
            if (source == null)
            {
                throw new IOException("Not an image: " + intent.getData());
            }
            Bitmap cropped = crop(source, intent.getIntExtra(Crop.EXTRA_ASPECT_X, 0), intent.getIntExtra(Crop.EXTRA_ASPECT_Y, 0),
                    intent.getIntExtra(Crop.EXTRA_MAX_X, 0), intent.getIntExtra(Crop.EXTRA_MAX_Y, 0));
            try (OutputStream out = "file".equals(output.getScheme())
                    ? new FileOutputStream(output.getPath())
                    : getContentResolver().openOutputStream(output))
            {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        }
        catch (IOException e)
        {
            setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
        }
        finish();
    }

    private InputStream open(Uri uri) throws IOException
    {
        return "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : getContentResolver().openInputStream(uri);
    }

    /**
     * @param aspectX,aspectY wanted width:height, 0 to keep the image's
     * @param maxX,maxY       largest size of the result, 0 for no limit
     */
    private static Bitmap crop(Bitmap source, int aspectX, int aspectY, int maxX, int maxY)
    {
        int width = source.getWidth();
        int height = source.getHeight();
        if (aspectX > 0 && aspectY > 0)
        {
            if ((long) width * aspectY > (long) height * aspectX)
            {
                width = Math.max(1, height * aspectX / aspectY);
            }
            else
            {
                height = Math.max(1, width * aspectY / aspectX);
            }
        }
        Bitmap result = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        if (maxX > 0 && maxY > 0 && (width > maxX || height > maxY))
        {
            float scale = Math.min((float) maxX / width, (float) maxY / height);
            result = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        }
        return result;
    }
}
