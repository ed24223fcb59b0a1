package com.landetix.www.landetix.model;

/**
 * One MS video, built from a 21-field '#'-separated record. The constructor takes, in order,
 * record fields 0, 6, 1, 3, 4, 5, 8, 9, 10, 11 (an int), 12 (formatted for display) and 13 to
 * 20: the id, the title, the category, the thumbnail, the locked thumbnail, the description,
 * the subject name, two unused fields, the free status, the date, the four paid stream links
 * (high to low quality) and the four demo (preview) links (high to low quality); record fields
 * 2 and 7 are not passed. These are the values MS_SearchActivity reads from getVideoIdAndLinks
 * as id, paidlink1-4 and demolink1-4.
 */
public class VideoItem2 {
    public String videoId;
    public String title;
    public String date;
    public String highQualityUrl;
    public String mediumQualityUrl;
    public String lowMediumQualityUrl;
    public String lowQualityUrl;
    public String previewHighQualityUrl;
    public String previewMediumQualityUrl;
    public String previewLowMediumQualityUrl;
    public String previewLowQualityUrl;
    private String imageUrl;
    private String lockedImageUrl;
    private int freeStatus;

    public VideoItem2(String videoId, String title, String category, String imageUrl, String lockedImageUrl,
                      String description, String subject, String field9, String field10, int freeStatus, String date,
                      String highQualityUrl, String mediumQualityUrl, String lowMediumQualityUrl, String lowQualityUrl,
                      String previewHighQualityUrl, String previewMediumQualityUrl, String previewLowMediumQualityUrl,
                      String previewLowQualityUrl) {
        this.videoId = videoId;
        this.title = title;
        this.imageUrl = imageUrl;
        this.lockedImageUrl = lockedImageUrl;
        this.freeStatus = freeStatus;
        this.date = date;
        this.highQualityUrl = highQualityUrl;
        this.mediumQualityUrl = mediumQualityUrl;
        this.lowMediumQualityUrl = lowMediumQualityUrl;
        this.lowQualityUrl = lowQualityUrl;
        this.previewHighQualityUrl = previewHighQualityUrl;
        this.previewMediumQualityUrl = previewMediumQualityUrl;
        this.previewLowMediumQualityUrl = previewLowMediumQualityUrl;
        this.previewLowQualityUrl = previewLowQualityUrl;
    }

    /**
     * 1 for a video free to everyone.
     */
    public int getFreeStatus() {
        return freeStatus;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The thumbnail shown to users without a subscription for a video that is not free.
     */
    public String getLockedImageUrl() {
        return lockedImageUrl;
    }
}
