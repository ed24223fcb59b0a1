package com.landetix.www.landetix.model;

import java.util.ArrayList;

/**
 * An AS category row: its title and its videos.
 */
public class CategoryModel {
    private String title;
    private ArrayList<VideoItem> videos;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<VideoItem> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoItem> videos) {
        this.videos = videos;
    }
}
