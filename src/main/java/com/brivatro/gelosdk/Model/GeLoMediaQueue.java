/*
 * Keeps a deduplicated list of media downloads, fetches everything pending in parallel and caches
 * each result. push adds an item only if no queued or completed item has the same URL.
 * startDownloadingMedia then starts one request per pending item that has a usable URL. Images are
 * saved as bitmaps and other files as raw bytes through GeLoCache, and each item is then marked
 * completed and its callback runs. When the whole batch resolves, a local finished broadcast is
 * sent; failures send the network-error broadcast. Items stay in the pending list after download,
 * and completed ones are subtracted on each run.
 */
package com.brivatro.gelosdk.Model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;

import com.brivatro.gelosdk.Cache.GeLoCallableMediaRequest;
import com.brivatro.gelosdk.GeLoConstants;
import com.brivatro.gelosdk.Interface.GeLoCache;
import com.brivatro.gelosdk.Media.GeLoMediaQueueItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;

public class GeLoMediaQueue {

    private LinkedList<GeLoMediaQueueItem> mMediaQueue;
    private LinkedList<GeLoMediaQueueItem> mCompletedMedia;
    private DeferredManager mDeferredManager;
    private boolean mActiveMediaQueue;

    private GeLoCache mContentHandler;

    private Context mContext;


    public GeLoMediaQueue(GeLoCache contentHandler, Context context) {
        mMediaQueue = new LinkedList<GeLoMediaQueueItem>();
        mCompletedMedia = new LinkedList<GeLoMediaQueueItem>();
        mDeferredManager = new DefaultDeferredManager();

        mContentHandler = contentHandler;
        mContext = context;
    }

    /**
     * Synchronized with contains and completed, so the check and the add happen atomically. The
     * returned boolean tells GeLoContentLoader whether to count the item.
     */
    public synchronized boolean push(GeLoMediaQueueItem item) {
        if (!contains(item) && !completed(item)) {
            mMediaQueue.addLast(item);
            return true;
        }
        return false;
    }

    public synchronized boolean contains(GeLoMediaQueueItem item) {
        return mMediaQueue.contains(item);
    }

    public synchronized boolean completed(GeLoMediaQueueItem item) {
        return mCompletedMedia.contains(item);
    }

    public void startDownloadingMedia() {
        fetchAndCacheMedia();
    }

    public boolean getDownloadingStatus() {
        return mActiveMediaQueue;
    }

    /**
     * Counts pending and already downloaded items alike, since nothing is ever removed from this
     * list.
     */
    public int size() {
        return mMediaQueue.size();
    }

    private Promise fetchAndCacheRemoteMedia(final GeLoMediaQueueItem queueItem) {
        final String url = queueItem.getDownloadUrl();
        return mDeferredManager.when(new GeLoCallableMediaRequest(url)).
                then(new DoneCallback<byte[]>() {
                    @Override
                    public void onDone(byte[] result) {
                        if (result instanceof byte[]) {
                            int dotIndex = url.lastIndexOf(".");
                            String pathExtension = dotIndex >= 0 ? url.substring(dotIndex) : "";

                            // Matching is case-sensitive, so a ".PNG" file is stored as raw media.
                            if (pathExtension.equals(".png") || pathExtension.equals(".jpg") || pathExtension.equals(".jpeg") || pathExtension.equals(".bmp")) {
                                Bitmap bmp = BitmapFactory.decodeByteArray(result, 0, result.length);
                                mContentHandler.saveImage(bmp, url);
                            } else {
                                mContentHandler.saveMedia(result, url);
                            }
                            // Downloads finish on pool threads at once
                            synchronized (GeLoMediaQueue.this) {
                                // Holding the queue's lock keeps this add from interleaving with
                                // push and removeCommonMedia, which lock the same object. It also
                                // serializes the tracker increments the callback makes.
                                mCompletedMedia.add(queueItem);
                                queueItem.getCallback().perform();
                            }
                        } else {
                            failedToContactServer();
                        }
                    }
                }).
                fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable result) {
                        failedToContactServer();
                    }
                });

    }

    private void fetchAndCacheMedia() {
        // The flag is cleared at the end of this method, once the requests are started rather than
        // when they finish, so it guards only the setup.
        if (!mActiveMediaQueue) {
            mActiveMediaQueue = true;

            Promise[] promises;

            // Takes a snapshot of pending minus completed items; passing through a HashSet drops
            // the push order.
            LinkedList<GeLoMediaQueueItem> mediaList = removeCommonMedia(mMediaQueue, mCompletedMedia);
            int promiseCount = mediaList.size();

            promises = new Promise[promiseCount];

            GeLoMediaQueueItem queueItem;
            String url;

            for (int i = 0; i < promiseCount; i ++) {
                queueItem = mediaList.get(i);
                url = queueItem.getDownloadUrl();
                // Skipping an item removes it from the list and shrinks the promise array by one,
                // and stepping i back puts the next item in the freed slot. For three items whose
                // second URL is empty, the third item is fetched into promises[1] and the array
                // ends at length two.
                if (url == null || url.length() <= 0) {
                    mediaList.remove(i);
                    promiseCount--;
                    i--;
                    promises = Arrays.copyOf(promises, promiseCount);
                } else {
                    promises[i] = fetchAndCacheRemoteMedia(queueItem);
                }
            }

            // Also true for an empty array, which happens when nothing was pending or every URL
            // was empty.
            if (allNullElements(promises)) {
                // Nothing to wait for, so report completion right away
                finishedDownloadingMedia();
            } else {
                // Combines all request promises, so the finished broadcast waits for the whole
                // batch.
                mDeferredManager.when(promises).done(new DoneCallback() {

                    @Override
                    public void onDone(Object result) {
                        finishedDownloadingMedia();
                    }
                }).fail(new FailCallback() {

                    @Override
                    public void onFail(Object result) {
                        failedToContactServer();
                    }
                });
            }

            mActiveMediaQueue = false;
        }
    }

    private boolean allNullElements(Object[] array) {
        boolean empty = true;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    /**
     * Takes the set difference by URL through GeLoMediaQueueItem equality; duplicate URLs within
     * the first list collapse to one.
     */
    private synchronized LinkedList<GeLoMediaQueueItem> removeCommonMedia(LinkedList first, LinkedList second) {
        Set<GeLoMediaQueueItem> setA = new HashSet<GeLoMediaQueueItem>(first);
        Set<GeLoMediaQueueItem> setB = new HashSet<GeLoMediaQueueItem>(second);
        setA.removeAll(setB);
        return new LinkedList<GeLoMediaQueueItem>(setA);
    }

    public void finishedDownloadingMedia() {
        Intent intent = new Intent(GeLoConstants.GELO_MEDIA_FINISHED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void failedToContactServer() {
        Intent intent = new Intent(GeLoConstants.GELO_NETWORK_REQUEST_ERRORED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
