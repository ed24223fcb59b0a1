package com.landetix.www.landetix.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landetix.www.landetix.MS_VideoDetailsActivity;
import com.landetix.www.landetix.R;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.model.VideoItem2;
import com.landetix.www.landetix.model.VideoSubject;
import com.landetix.www.landetix.net.ProgressListener;

import java.util.ArrayList;

/**
 * Subjects RecyclerView adapter, the MS counterpart of CategoryAdapter: each subject row shows
 * its name, a show-all button and its own horizontal list of videos (MsVideoListAdapter).
 * context must be an Activity.
 */
public class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.SubjectViewHolder> {

    private ArrayList<VideoSubject> subjects;
    private Context context;

    public SubjectAdapter(Context context, ArrayList<VideoSubject> subjects) {
        this.subjects = subjects;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return subjects != null ? subjects.size() : 0;
    }

    @Override
    public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_as_category, parent, false);
        return new SubjectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubjectViewHolder holder, int position) {
        final String subjectName = subjects.get(position).getSubjectName();
        holder.title.setText(subjectName);
        holder.showAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MS_VideoDetailsActivity.startShowAllVideos((Activity) context, subjectName);
            }
        });

        // The inner list loads nothing more, so its load-more callback does nothing.
        MsVideoListAdapter videoAdapter = new MsVideoListAdapter(context, subjects.get(position).getVideos(), new ProgressListener() {
            @Override
            public void onProgress(int lastPosition) {
            }
        }, 1);
        holder.videoList.setAdapter(videoAdapter);
        videoAdapter.setClickListener(new MsVideoListAdapter.MsVideoClickListener() {
            @Override
            public void onItemClick(View view, VideoItem2 item, int position) {
                if (!item.videoId.equals("")) {
                    // Opened from a subject row, as CategoryAdapter's rows send 1 for AS videos
                    AppUtils.msVideoClickedFrom = 1;
                    MS_VideoDetailsActivity.startVideoDetails((Activity) context, item.videoId, item.title, item.highQualityUrl, item.mediumQualityUrl, item.lowMediumQualityUrl, item.lowQualityUrl, item.previewHighQualityUrl, item.previewMediumQualityUrl, item.previewLowMediumQualityUrl, item.previewLowQualityUrl);
                }
            }
        });
    }

    public class SubjectViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected RecyclerView videoList;
        protected TextView showAll;

        public SubjectViewHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.itemTitle);
            this.videoList = (RecyclerView) view.findViewById(R.id.recycler_view_list);
            this.videoList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            this.videoList.setNestedScrollingEnabled(false);
            this.showAll = (TextView) view.findViewById(R.id.section_show_all_button);
        }
    }
}
