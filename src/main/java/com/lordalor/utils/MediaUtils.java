/*
 * Copies the content behind a Uri into a new JPEG-named file in a subfolder of the public pictures
 * directory. saveImage is the entry point: it keeps the application context and a Handler on the
 * main looper, runs copyToFile on a new background thread with a destination from
 * getDestinationFile(generateImageName()), then posts the outcome back to the main looper. There
 * the listener gets onSaved with the file, or onFailed when copyToFile returned null, which is its
 * only failure signal. isGooglePhotosUri only compares a Uri's authority with the constant and is
 * not used by the copy path.
 */
package com.lordalor.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies picked media (gallery, Google Photos, any content Uri) into local files.
 */
public class MediaUtils
{
    private static final String GOOGLE_PHOTOS_AUTHORITY = "com.google.android.apps.photos.content";
    private static final String MEDIA_FOLDER = "Lordalor";

    /**
     * Callbacks of saveImage: for each save exactly one of the two is called, on the main thread.
     */
    public interface SaveMediaListener
    {
        void onSaved(File file);

        void onFailed();
    }

    public static boolean isGooglePhotosUri(Uri uri)
    {
        // A null uri gives false, and calling equals on the constant also handles a uri with a
        // null authority.
        return uri != null && GOOGLE_PHOTOS_AUTHORITY.equals(uri.getAuthority());
    }

    public static String generateImageName()
    {
        // Names carry milliseconds; Locale.US keeps the digits ASCII whatever the device locale.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
    }

    /**
     * @return a file of the given name in the app's pictures folder (the folder is created if needed)
     */
    public static File getDestinationFile(String fileName)
    {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                MEDIA_FOLDER);
        // The result is ignored: if the folder cannot be made, the FileOutputStream in copyToFile
        // throws, and that is reported as a failed save.
        folder.mkdirs();
        return new File(folder, fileName);
    }

    /**
     * Copies the image at the uri into a new local file, off the UI thread; the listener is called on the UI thread.
     */
    public static void saveImage(Context context, final Uri uri, final SaveMediaListener listener)
    {
        // The background thread keeps only the application context, not the caller's context.
        final Context appContext = context.getApplicationContext();
        // Bound to the main looper, whatever thread saveImage is called from, so the listener
        // always runs on the UI thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final File file = copyToFile(appContext, uri, getDestinationFile(generateImageName()));
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (file != null)
                        {
                            listener.onSaved(file);
                        } else
                        {
                            listener.onFailed();
                        }
                    }
                });
            }
        }).start();
    }

    private static File copyToFile(Context context, Uri uri, File destinationFile)
    {
        // Returns before the destination file is opened, so there is nothing to delete.
        if (uri == null)
        {
            return null;
        }

        // The output stream creates or truncates the file as soon as it opens, which is why the
        // failure paths below delete it.
        try (InputStream is = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(destinationFile))
        {
            // openInputStream can return null; the empty file just created is removed.
            if (is == null)
            {
                destinationFile.delete();
                return null;
            }
            byte[] buffer = new byte[8192];
            int length;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((length = is.read(buffer)) > 0)
            {
                os.write(buffer, 0, length);
            }
            os.flush();
            return destinationFile;
        } catch (IOException | SecurityException e)
        {
            Logger.log("saveImage failed: " + e);
            destinationFile.delete();
            return null;
        }
    }
}
