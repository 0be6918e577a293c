/*
 * Persists sites, tours and downloaded media under the app's files directory in a "cache" folder.
 * Sites and tours are written and read as JSON files named by their id, through Gson with type
 * adapters for polymorphic beacon infos and sections. Media bytes or bitmaps are written to
 * timestamped files on a background executor, and a JSON map from media URL to local path
 * (SpacesMediaCache.json) lets loadMedia resolve a URL later. A per-tour list of already saved
 * URLs stops repeat writes and is cleared by loadTour; getInstance hands out one shared instance.
 */
package com.brivatro.gelosdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.brivatro.gelosdk.Cache.GeLoCacheImage;
import com.brivatro.gelosdk.Cache.GeLoCacheMedia;
import com.brivatro.gelosdk.Interface.GeLoCache;
import com.brivatro.gelosdk.Model.Adapters.BeaconTypeAdapter;
import com.brivatro.gelosdk.Model.Adapters.SectionTypeAdapter;
import com.brivatro.gelosdk.Model.GeLoSite;
import com.brivatro.gelosdk.Model.GeLoTour;
import com.brivatro.gelosdk.Model.Infos.GeLoBeaconInfo;
import com.brivatro.gelosdk.Model.Sections.GeLoSection;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The CacheManager saves all relevant data to the local file system
 */
public class GeLoCacheManager implements GeLoCache {
    private static GeLoCacheManager mInstance;

    private Context mContext;
    /**
     * In-memory URL-to-path map, loaded once at construction and rewritten to disk in full after
     * each new save.
     */
    private JsonObject mMediaCache;
    /**
     * URLs saved since the last loadTour; the save methods skip any URL listed here.
     */
    private ArrayList<String> mDownloadedMedia;

    private static AssetManager mAssetManager;


    /**
     * Returns always the same instance of this class
     *
     * @param context Context of the expecting class
     * @return Cachemanager
     */
    protected static GeLoCacheManager getInstance(Context context) {
        if (mInstance == null) {
            // The first caller's context is kept for the lifetime of the singleton; later contexts
            // are ignored.
            mInstance = new GeLoCacheManager(context);
        }
        return mInstance;
    }


    protected GeLoCacheManager(Context context) {
        mContext = context;
        mDownloadedMedia = new ArrayList<String>();
        mMediaCache = loadMediaCache();
        mAssetManager = mContext.getResources().getAssets();
    }


    @Override
    public GeLoSite loadSite(int siteId) {
        // Load cached json file
        File toLoad = new File(mContext.getFilesDir() + "/cache/SpacesCache-site-"+siteId+".json");

        // Initialize site
        GeLoSite loadedSite = siteFromFile(toLoad);
        return loadedSite;
    }


    @Override
    public ArrayList<GeLoSite> loadKnownSites() {
        ArrayList<GeLoSite> sitesList = new ArrayList<GeLoSite>();

        String directoryPath = mContext.getFilesDir() + "/cache";
        File directory = new File (directoryPath);

        // listFiles returns null when the cache folder does not exist yet, so a fresh install
        // yields an empty list.
        File[] filesList = directory.listFiles();
        // No cache directory yet
        if (filesList == null) {
            return sitesList;
        }
        for(int i=0; i < filesList.length; i++) {
            String name = filesList[i].getName();
            // Any file whose name contains "site" is parsed as a site; tour files
            // ("SpacesCache-tour-N.json") and the media map do not match, so the naming keeps them
            // apart.
            if (name.contains("site")) {
                GeLoSite cachedSite = siteFromFile(filesList[i]);
                sitesList.add(cachedSite);
            }

        }
        return sitesList;
    }


    private GeLoSite siteFromFile(File jsonFile) {
        String json = "";
        GsonBuilder gsonBuilder = new GsonBuilder();

        try {
            FileInputStream inputStream = new FileInputStream(jsonFile);
            StringBuffer sb = new StringBuffer();

            // Lines are joined with "\n" so the full JSON text is rebuilt before parsing.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            if (inputStream != null) {
                while ((json = reader.readLine()) != null) {
                    sb.append(json + "\n");
                }
            }
            json = sb.toString();
            inputStream.close();

        }catch (Exception e) {
            e.printStackTrace();
        }

        // register type adapters for polymorph class handling
        gsonBuilder.registerTypeAdapter(GeLoBeaconInfo.class, new BeaconTypeAdapter());
        gsonBuilder.registerTypeAdapter(GeLoSection.class, new SectionTypeAdapter());
        Gson gson = gsonBuilder.create();
        GeLoSite loadedSite = gson.fromJson(json, GeLoSite.class);

        return loadedSite;
    }

    @Override
    public void saveSite(GeLoSite siteToSave) {
        //Write site object to JSON file

        File filepath = new File(mContext.getFilesDir() + "/cache/");
        filepath.mkdirs();

        // Overwrites any earlier file for the same site id, so saving a site twice keeps only the
        // latest copy.
        File file = new File(filepath, "SpacesCache-site-" + siteToSave.getSiteId() + ".json");

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file , false );

            GsonBuilder gsonBuilder = new GsonBuilder();
            // register type adapters for polymorph class handling

            gsonBuilder.registerTypeAdapter(GeLoBeaconInfo.class, new BeaconTypeAdapter());
            gsonBuilder.registerTypeAdapter(GeLoSection.class, new SectionTypeAdapter());
            Gson gson = gsonBuilder.create();

            fileOutputStream.write(gson.toJson(siteToSave, GeLoSite.class).getBytes());

            fileOutputStream.close();

        }catch (Exception e) {

        }
    }


    @Override
    public GeLoTour loadTour(int tourId) {
        // We are now in a different tour, media cache can be cleared

        mDownloadedMedia.clear();

        // Load cached json file
        File toLoad = new File(mContext.getFilesDir() + "/cache/SpacesCache-tour-"+tourId+".json");

        //Init tour
        GeLoTour loadedTour = tourFromFile(toLoad);
        return loadedTour;
    }


    @Override
    public ArrayList<GeLoTour> loadKnownTours() {

        ArrayList<GeLoTour> knownTours = new ArrayList<GeLoTour>();

        String directoryPath = mContext.getFilesDir() + "/cache";
        File directory = new File (directoryPath);

        File[] filesList = directory.listFiles();
        // No cache directory yet
        if (filesList == null) {
            return knownTours;
        }
        for(int i=0; i < filesList.length; i++) {
            String name = filesList[i].getName();
            // Matches the "SpacesCache-tour-N.json" files written by saveTour; site files do not
            // contain "tour".
            if (name.contains("tour")) {
                GeLoTour cachedTour = tourFromFile(filesList[i]);
                knownTours.add(cachedTour);
            }

        }
        return knownTours;
    }


    private GeLoTour tourFromFile(File jsonFile) {
        String json = "";
        GsonBuilder gsonBuilder = new GsonBuilder();

        try {
            FileInputStream inputStream = new FileInputStream(jsonFile);
            StringBuffer sb = new StringBuffer();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            if (inputStream != null) {
                while ((json = reader.readLine()) != null) {
                    sb.append(json + "\n");
                }
            }
            json = sb.toString();
            inputStream.close();

        }catch (Exception e) {

        }
        // register type adapters for polymorph class handling
        gsonBuilder.registerTypeAdapter(GeLoBeaconInfo.class, new BeaconTypeAdapter());
        Gson gson = gsonBuilder.create();
        GeLoTour loadedTour = gson.fromJson(json, GeLoTour.class);

        return loadedTour;
    }



    @Override
    public void saveTour(GeLoTour tourToSave) {
        //Write tour object to JSON file

        File filepath = new File(mContext.getFilesDir() + "/cache/");
        filepath.mkdirs();

        File file = new File(filepath, "SpacesCache-tour-" + tourToSave.getTourId() + ".json");

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file , false );
            GsonBuilder gsonBuilder = new GsonBuilder();
            // register type adapters for polymorph class handling
            gsonBuilder.registerTypeAdapter(GeLoBeaconInfo.class, new BeaconTypeAdapter());
            Gson gson = gsonBuilder.create();


            fileOutputStream.write(gson.toJson(tourToSave, GeLoTour.class).getBytes());

            fileOutputStream.close();

        }catch (Exception e) {

        }
    }



    @Override
    public Uri loadMedia(String mediaUrl) {
        Uri mediaUri = null;

        if (mediaUrl!=null) {
            // Re-reads the map from disk on each call rather than using mMediaCache.
            JsonObject cache = loadMediaCache();
            if (cache !=null && cache.has(mediaUrl)) {
                // Use the cached file if the media has been saved before
                mediaUri = Uri.parse(cache.get(mediaUrl).getAsString());
            } else {
                // Fall back to a bundled asset with the same file name
                String localMediaName = "file:///android_asset/" + mediaUrl.substring(mediaUrl.lastIndexOf('/')+1);
                mediaUri = Uri.parse(localMediaName);
            }
        }

        return mediaUri;
    }

    @Override
    public synchronized void saveImage(Bitmap mediaBitmap, final String mediaUrl) {
        if (mDownloadedMedia.contains(mediaUrl) || mediaBitmap == null) {
            return;
        }

        mDownloadedMedia.add(mediaUrl);

        // if media is unique, create path and call ImageCache
        Calendar c = Calendar.getInstance();
        // The timestamp goes down to milliseconds; the URL's hash in hex (hashCode 255 gives "ff")
        // is appended to it, and then the extension.
        SimpleDateFormat mediaDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
        String mediaDate = mediaDateFormat.format(c.getTime());

        File filepath = new File(mContext.getFilesDir() + "/cache/");
        filepath.mkdirs();

        // The URL's hash tells apart media that are saved in the same millisecond
        File file = new File(filepath, mediaDate+Integer.toHexString(mediaUrl.hashCode())+mediaUrl.substring(mediaUrl.lastIndexOf('.')));
        GeLoCacheImage imageWriter = new GeLoCacheImage(file, mediaBitmap);
        // The bitmap is written on a pool thread, so the path below is recorded before the file is
        // complete.
        imageWriter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        String path = file.getAbsolutePath();

        // Add media to cache so that the path can be retrieved later on
        mMediaCache.addProperty(mediaUrl, path);
        saveMediaCache();
    }

    @Override
    public synchronized void saveMedia(byte[] mediaBytes, final String mediaUrl) {
        if (mDownloadedMedia.contains(mediaUrl) || mediaBytes == null) {
            return;
        }

        mDownloadedMedia.add(mediaUrl);

        // if media is unique, create path and call the media writer
        Calendar c = Calendar.getInstance();
        SimpleDateFormat mediaDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
        String mediaDate = mediaDateFormat.format(c.getTime());

        File filepath = new File(mContext.getFilesDir() + "/cache/");
        filepath.mkdirs();

        // Uses the extension only when the last '.' comes after the last '/': "x/clip.mp3" gives
        // ".mp3", while "x/v1.2/clip" gives "" because that dot sits in a folder name.
        String pathExt = mediaUrl.lastIndexOf('.') > mediaUrl.lastIndexOf('/') ? mediaUrl.substring(mediaUrl.lastIndexOf('.')) : "";
        File file = new File(filepath, mediaDate+Integer.toHexString(mediaUrl.hashCode())+pathExt);
        GeLoCacheMedia mediaWriter = new GeLoCacheMedia(file, mediaBytes);
        // As in saveImage, the bytes are written asynchronously and the map entry is added
        // straight away.
        mediaWriter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        String path = file.getAbsolutePath();

        // Add media to cache so that the path can be retrieved later on
        mMediaCache.addProperty(mediaUrl, path);
        saveMediaCache();
    }


    private JsonObject loadMediaCache() {
        String imagesString;
        Gson gson = new Gson();
        JsonObject imagesCache = null;
        try {
            FileInputStream inputStream = new FileInputStream(mContext.getFilesDir() + "/cache/SpacesMediaCache.json");
            StringBuffer sb = new StringBuffer();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            if (inputStream != null) {
                while ((imagesString = reader.readLine()) != null) {
                    sb.append(imagesString + "\n");
                }
            }
            imagesString = sb.toString();
            inputStream.close();

            // Gson returns null for an empty file; that case is handled below.
            imagesCache = gson.fromJson(imagesString, JsonObject.class);
        }catch (Exception e) {
            // A missing or unreadable map file starts an empty map, so the first save creates it.
            imagesCache = new JsonObject();
        }
        if (imagesCache == null) {
            imagesCache = new JsonObject();
        }
        return imagesCache;
    }


    private void saveMediaCache() {
        //Write media json object to JSON file
        File filepath = new File(mContext.getFilesDir() + "/cache/");
        filepath.mkdirs();

        File file = new File(filepath, "SpacesMediaCache.json");

        try {
            // Opened without append, so the file always holds exactly the current map.
            FileOutputStream fileOutputStream = new FileOutputStream(file , false );
            Gson gson = new Gson();
            fileOutputStream.write(gson.toJson(mMediaCache, JsonObject.class).getBytes());
            fileOutputStream.close();

        }catch (Exception e) {

        }

    }
}
