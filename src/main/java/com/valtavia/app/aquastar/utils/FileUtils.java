package com.valtavia.app.aquastar.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
    private static final String TAG = "FileUtils";

    // Path of the file the last createImageFile made, for the camera result
    private static String mCurrentPhotoPath;

    /**
     * A new empty JPEG file in the app's picture folder for the camera to write into.
     */
    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            throw new IOException("no picture folder");
        }
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            throw new IOException("cannot make " + storageDir);
        }
        File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    public static String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    /**
     * The FileProvider authority declared in the manifest.
     */
    public static String getAuthStr(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * A file path for a picked picture: a file URI's own path, otherwise a copy of the content
     * in the app's files folder. Null when it cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File copy = null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            copy = File.createTempFile("IMG_", ".jpg", context.getFilesDir());
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "getPath " + uri + ": " + e.getMessage());
            if (copy != null) {
                copy.delete();
            }
            return null;
        }
    }
}
