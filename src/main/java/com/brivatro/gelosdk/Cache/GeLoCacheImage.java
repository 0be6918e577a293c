/*
 * Writes one bitmap to a file as PNG on an AsyncTask worker thread. The constructor captures the
 * file and the bitmap, and execute() runs saveBitmapToFile from doInBackground.
 */
package com.brivatro.gelosdk.Cache;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

public class GeLoCacheImage extends AsyncTask<Void, Void, Void> {

    private File file;
    private Bitmap bmp;

    public GeLoCacheImage(File file, Bitmap bmp) {
        this.file = file;
        this.bmp = bmp;
    }

    protected Void doInBackground(Void... params) {
        saveBitmapToFile(file);
        return null;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

    }

    public void saveBitmapToFile(File file){
        try {

            // Passing append false overwrites any existing file, and any exception raised while
            // writing is caught and ignored.
            FileOutputStream out = new FileOutputStream(file, false);
            if (bmp != null) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

                out.close();

                // recycle frees the pixel memory, so the bitmap passed in must not be drawn or
                // reused after this task runs.
                bmp.recycle();
            }
        } catch (Exception e) {

        }
    }
}
