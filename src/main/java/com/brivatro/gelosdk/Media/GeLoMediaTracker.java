/*
 * Counts queued media and finished downloads and derives their ratio. GeLoContentLoader raises the
 * total when an item is queued, and each item's callback raises the downloaded count.
 */
package com.brivatro.gelosdk.Media;

public class GeLoMediaTracker {

    private int mTotalMediaCount;
    private int mDownloadedMediaCount;
    private double mPercentageComplete;

    public GeLoMediaTracker() {
        mTotalMediaCount = 0;
        mDownloadedMediaCount = 0;
        mPercentageComplete = 0;
    }

    public int getTotalMediaCount() {
        return mTotalMediaCount;
    }

    public int getDownloadedMediaCount() {
        return mDownloadedMediaCount;
    }

    public void incrementMediaCount() {
        mTotalMediaCount ++;
    }

    public void incrementDownloadedMediaCount() {
        mDownloadedMediaCount ++;
    }

    public double percentageComplete() {
        // The ratio runs from 0 to 1, so 3 of 4 gives 0.75. When both counts are zero, the double
        // division yields NaN.
        mPercentageComplete = mDownloadedMediaCount / (double)mTotalMediaCount;
        return mPercentageComplete;
    }

}
