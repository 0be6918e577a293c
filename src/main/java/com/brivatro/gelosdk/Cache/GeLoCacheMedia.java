/*
 * Writes a byte array to a file on an AsyncTask worker thread. The constructor captures both, and
 * doInBackground hands them to saveMediaToFile.
 */
package com.brivatro.gelosdk.Cache;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class GeLoCacheMedia extends AsyncTask<Void, Void, Void> {

    private File file;
    private byte[] bytes;

    public GeLoCacheMedia(File file, byte[] bytes) {
        this.file = file;
        this.bytes = bytes;
    }

    protected Void doInBackground(Void... params) {
        saveMediaToFile(file);
        return null;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

    }

    public void saveMediaToFile(File file){
        try {

            // The single-argument FileOutputStream constructor truncates an existing file. The
            // whole array is written at once, and any exception, including the one a null array
            // causes, is caught and ignored.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(bytes);
            bos.flush();
            bos.close();
        } catch (Exception e) {

        }
    }
}
