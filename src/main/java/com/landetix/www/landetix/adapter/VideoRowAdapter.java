package com.landetix.www.landetix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.landetix.www.landetix.R;
import com.landetix.www.landetix.model.VideoItem;

import java.util.ArrayList;

/**
 * This adapter is used for display video thumbnail in recyclerview Row Format
 */
public class VideoRowAdapter extends RecyclerView.Adapter {
    /**
     * May be null; getItemCount then reports zero.
     */
    private ArrayList<VideoItem> videos;
    private Context context;

    private VideoClickListener clickListener;


    /**
     * @param videos
     */
    public VideoRowAdapter(Context context, ArrayList<VideoItem> videos) {
        this.videos = videos;
        this.context = context;
    }

    /**
     * @return number of videos
     */
    @Override
    public int getItemCount() {

        return videos != null ? videos.size() : 0;

    }

    /**
     * Inflate view for position, viewType
     *
     * @param parent
     * @param viewType
     * @return video viewholder with image and date
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RowVideoViewHolder holder = createVideoViewHolder(parent, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final RowVideoViewHolder videoViewHolder = (RowVideoViewHolder) holder;
        bindVideo(videoViewHolder, position);
    }

    /**
     * May be set or replaced after the adapter is attached, because it is read on each click.
     */
    public void setClickListener(VideoClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The click reports getVideoId() and getName() of the item bound at this position.
     */
    public void bindVideo(RowVideoViewHolder holder, final int position) {

        final VideoItem item = videos.get(position);
        final String videoId = item.getVideoId();
         final String videoName = item.getName();
        final String imageUrl = item.getImageUrl();
        final String videoDate = item.getDate();

        // With a null context no image request is made, so a reused thumbnail keeps its earlier
        // image.
        if (context != null) {
            Glide.with(context).load(imageUrl).into(holder.thumbnail);
        }
        holder.date.setText(videoDate);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    // Clicks before setClickListener is called are
                                                    // ignored.
                                                    if (clickListener == null) {
                                                        return;
                                                    }
                                                    clickListener.onItemClick(v, item.getVideoId(), item.getName());


                                                }
                                            }
        );
    }

    /**
     * Create Video Holder for Each video
     *
     * @param parent
     * @param viewType
     * @return
     */
    public RowVideoViewHolder createVideoViewHolder(ViewGroup parent, int viewType) {
        // Create a View using R.layout.item_as_category_video layout
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_as_category_video, null);

        // Pass the view to a RowVideoViewHolder and return
        RowVideoViewHolder viewHolder = new RowVideoViewHolder(view);
        return viewHolder;
    }

    /**
     * Video View Holder Class, each video shows its image and date
     */
    public class RowVideoViewHolder extends RecyclerView.ViewHolder {

        protected ImageView thumbnail;
        protected TextView date;

        /**
         * Video View Holder instance created
         *
         * @param view
         */
        public RowVideoViewHolder(View view) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.item_image);
            this.date = (TextView) view.findViewById(R.id.item_date);

        }
    }


    /**
     * videoId is the value of VideoItem.getVideoId().
     */
    public interface VideoClickListener {
        void onItemClick(View view, String videoId, String videoName);
    }


}
