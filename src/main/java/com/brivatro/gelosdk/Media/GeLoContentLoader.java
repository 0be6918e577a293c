package com.brivatro.gelosdk.Media;

import com.brivatro.gelosdk.Model.GeLoMedia;
import com.brivatro.gelosdk.Model.GeLoMediaQueue;
import com.brivatro.gelosdk.Model.GeLoSite;
import com.brivatro.gelosdk.Model.GeLoTour;
import com.brivatro.gelosdk.Model.Infos.GeLoBeaconInfo;
import com.brivatro.gelosdk.Model.Infos.GeLoHuntInfo;
import com.brivatro.gelosdk.Model.Infos.GeLoTourInfo;
import com.brivatro.gelosdk.Model.Sections.GeLoSection;

import java.util.ArrayList;

/**
 * Walks a site's content and queues every media URL it finds. Each URL is counted in the tracker
 * when the queue takes it.
 */
public class GeLoContentLoader {

    private GeLoMediaTracker mTracker;
    private GeLoMediaQueue mMediaQueue;

    public GeLoContentLoader(GeLoMediaQueue mediaQueue, GeLoMediaTracker tracker) {
        this.mMediaQueue = mediaQueue;
        this.mTracker = tracker;
    }

    /**
     * Assumes getSections and getTours return non-null lists; both GeLoSite constructors create
     * them empty.
     */
    public void loadSite(GeLoSite site) {
        loadMedia(site.getLogoImage());
        loadMedia(site.getBackgroundImage());
        ArrayList<GeLoSection> sections = site.getSections();
        for (GeLoSection section : sections) loadMedia(section.getBackgroundImage());
        ArrayList<GeLoTour> tours = site.getTours();
        for (GeLoTour tour : tours) loadTour(tour);
    }

    public void loadTour(GeLoTour tour) {
        loadMedia(tour.getImage());

        // Tours without beacon infos only contribute their main image.
        ArrayList<GeLoBeaconInfo> beacons = tour.getBeaconInfos();

        if (beacons == null) {
            return;
        }

        GeLoHuntInfo huntInfo;
        for(GeLoBeaconInfo info : beacons){
            // The type string decides the cast, so an info reporting "hunt" must be a
            // GeLoHuntInfo, or the cast throws.
            if(info.getType().equals("hunt")){
                huntInfo = (GeLoHuntInfo) info;
                ArrayList<GeLoMedia> media = huntInfo.getMedia();
                for (GeLoMedia mediaItem : media) loadMedia(mediaItem.getUrl());
            }

            if(info.getType().equals("tour")){
                GeLoTourInfo tourInfo = (GeLoTourInfo) info;
                ArrayList<GeLoMedia> media = tourInfo.getMedia();
                for (GeLoMedia mediaItem : media) loadMedia(mediaItem.getUrl());
            }

        }
    }


    /**
     * Only an item that the queue will fetch is counted in the total: not one without a URL, nor
     * one that is already queued or completed.
     */
    private void loadMedia(String url) {
        GeLoMediaQueueItem item = new GeLoMediaQueueItem(url, new GeLoMediaQueueItem.GeLoMediaQueueCallback() {
            @Override
            public void perform() {
                mTracker.incrementDownloadedMediaCount();
            }
        });
        if (mMediaQueue.push(item) && url != null && url.length() > 0)
            mTracker.incrementMediaCount();
    }

}
