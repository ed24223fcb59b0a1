package com.landetix.www.landetix.model;

/**
 * One AS video: the first five '#'-separated fields of a record, with the date already
 * formatted for display.
 */
public class VideoItem {
    public String id;
    public String name;
    public String imageUrl;
    public String date;

    /**
     * category is the name the record was matched on; nothing reads it back.
     */
    public VideoItem(String id, String name, String imageUrl, String date, String category) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.date = date;
    }

    public String getVideoId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDate() {
        return date;
    }
}
