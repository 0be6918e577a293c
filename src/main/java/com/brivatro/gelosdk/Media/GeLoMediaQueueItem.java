/*
 * Pairs a media download URL with a callback that runs once the download is saved. Equality and
 * hashing use only the URL, so two items with the same URL count as duplicates whatever their
 * callbacks.
 */
package com.brivatro.gelosdk.Media;

public class GeLoMediaQueueItem {

    public String mDownloadUrl;
    public GeLoMediaQueueCallback mCallback;

    public String getDownloadUrl(){
        return mDownloadUrl;
    }
    public GeLoMediaQueueCallback getCallback() {
        return mCallback;
    }

    public GeLoMediaQueueItem(String downloadUrl, GeLoMediaQueueCallback callback) {
        mDownloadUrl = downloadUrl;
        mCallback = callback;
    }

    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof GeLoMediaQueueItem) {
            GeLoMediaQueueItem item = (GeLoMediaQueueItem) other;
            // Two null URLs are equal to each other. Otherwise String.equals decides, so two items
            // both built with "a.png" match.
            result = (this.getDownloadUrl() == null ? item.getDownloadUrl() == null : this.getDownloadUrl().equals(item.getDownloadUrl()));
        }

        return result;
    }

    @Override
    public int hashCode() {
        return getDownloadUrl() != null ? getDownloadUrl().hashCode() : 0;
    }

    public interface GeLoMediaQueueCallback {
        public void perform();
    }
}
