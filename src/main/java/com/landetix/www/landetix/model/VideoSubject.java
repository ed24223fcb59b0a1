package com.landetix.www.landetix.model;

import java.util.ArrayList;

/**
 * An MS subject row: its name and its videos.
 */
public class VideoSubject {
    private String subjectName;
    private ArrayList<VideoItem2> videos;

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public ArrayList<VideoItem2> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoItem2> videos) {
        this.videos = videos;
    }
}
