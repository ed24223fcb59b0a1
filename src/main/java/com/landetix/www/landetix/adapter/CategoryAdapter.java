/*
 * Displays a vertical list of categories, where each row shows the category title in upper case, a
 * show-all button and a horizontal list of that category's video thumbnails backed by its own
 * VideoRowAdapter. Binding a row creates a fresh VideoRowAdapter for the category's videos and
 * wires two click paths: show-all and a single video. Both paths show a non-cancelable spinner
 * dialog, wait 800 ms on a Handler, dismiss the dialog and then call a static
 * AS_VideoDetailsActivity method with the context cast to Activity, so the context given to the
 * constructor must be an Activity. A video click also sets AppUtils.asVideoClickedFrom to 1 before
 * the delay starts.
 */
package com.landetix.www.landetix.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landetix.www.landetix.AS_VideoDetailsActivity;
import com.landetix.www.landetix.R;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.model.CategoryModel;
import com.landetix.www.landetix.model.VideoItem;

import java.util.ArrayList;

/**
 * Categories RecyclerView adapter.
 * Each category row contains its own horizontal RecyclerView of videos.
 */
public class CategoryAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference as passed in; a null list gives zero rows rather than a failure in
     * getItemCount.
     */
    private ArrayList<CategoryModel> categories;
    /**
     * Used for dialogs, string lookup and the nested lists' layout managers, and cast to Activity
     * in the delayed runnables.
     */
    private Context context;
    /**
     * Reassigned in every CategoryViewHolder constructor, so it points at the show-all button of
     * the most recently created holder, not of any particular row.
     */
    public TextView showAllButton;


    /**
     * Pass all categories with its videos
     * CategoryAdapter uses videoRowAdapter internally
     *
     * @param categories arraylist
     */
    public CategoryAdapter(Context context, ArrayList<CategoryModel> categories) {
        this.categories = categories;
        this.context = context;
    }

    /**
     * @return total available items
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView can be attached before data arrives.
        return categories != null ? categories.size() : 0;
    }

    /**
     * Create Category View Holder
     *
     * @return CategoryViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same holder type, so viewType is passed on but does not change the
        // layout.
        CategoryViewHolder categoryViewHolder = createCategoryViewHolder(parent, viewType);
        return categoryViewHolder;
    }

    /**
     * Set the view holder data
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever returns CategoryViewHolder
        // instances.
        final CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
        bindCategory(categoryViewHolder, position);
    }

    /**
     * The title must be non-null because it is upper-cased directly; for example "Drama" is shown
     * as "DRAMA". The videos list may be null, which VideoRowAdapter treats as empty.
     */
    public void bindCategory(CategoryViewHolder holder, final int position) {
        final String title = categories.get(position).getTitle();
        final ArrayList<VideoItem> videos = categories.get(position).getVideos();
        holder.title.setText(title.toUpperCase());

        //Click Listener for category, bind to ShowAll Button

        holder.showAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If anything before postDelayed throws, the exception is dropped, nothing is
                // posted, and the click has no effect.
                try {
                    // A new dialog is built for each click; it cannot be cancelled by touch or
                    // back, so it stays up for the whole 800 ms delay.
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setProgressStyle(ProgressDialog. STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(context.getString(R.string.WaitMessge));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // A Handler made without a Looper uses the current thread's looper, which is
                    // the UI thread inside a click callback, so the runnable runs there 800 ms
                    // later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Dismissing only when it is still showing skips a dialog that is
                                // no longer on screen.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception ex) {
                            }
                            // Uses the title captured at bind time; the (Activity) cast fails if
                            // the adapter was built with a non-Activity context.
                            AS_VideoDetailsActivity.openShowAllVideos((Activity) context, title);
                        }
                    }, 800);


                }
                catch(Exception ex)
                {

                }
            }
        });
        // also set a linear layout manager to each recyclerview
        VideoRowAdapter videoRowAdapter = new VideoRowAdapter(context, videos);

        // Create a linear layout manager
        holder.videoList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // With nested scrolling off, the inner horizontal list does not pass nested scroll events
        // to the outer vertical list.
        holder.videoList.setNestedScrollingEnabled(false);

        // A new VideoRowAdapter is created on every bind, so a reused row never keeps the previous
        // category's videos.
        holder.videoList.setAdapter(videoRowAdapter);
        // The listener is set right after setAdapter, before any user can tap a thumbnail in this
        // row.
        videoRowAdapter.setClickListener(new VideoRowAdapter.VideoClickListener() {
            @Override
            public void onItemClick(View view, final String videoId, final String videoName) {

                        // Only show() is guarded here, so unlike the show-all path, a failed show
                        // still leads on to the delayed navigation.
                        final ProgressDialog progressDialog = new ProgressDialog(context);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage(context.getString(R.string.WaitMessge));
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        try {
                            progressDialog.show();
                        } catch (Exception ex) {
                        }

                        // The flag is set before the delay, so it already holds 1 when
                        // openVideoDetails runs.
                        AppUtils.asVideoClickedFrom = 1;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception ex) {
                                }

                                // The videoId and videoName come from VideoRowAdapter's click
                                // callback for the tapped thumbnail.
                                AS_VideoDetailsActivity.openVideoDetails((Activity) context, videoId, videoName);
                            }
                        }, 800);
                    }

        });
    }

    /**
     * Create Category View Holder
     *
     * @param parent   view group
     * @param viewType int
     * @return View Holder Object
     */

    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
        // Create a View using R.layout.item_as_category layout
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_as_category, null);

        // Pass the view to a CategoryViewHolder and return
        CategoryViewHolder viewHolder = new CategoryViewHolder(view);
        // The layout was inflated with no parent root, so its root layout_* attributes are not
        // turned into layout params there; RecyclerView supplies defaults.
        return viewHolder;
    }

    /**
     * Category View Holder
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        /**
         * Represents the current Category, Category TextView
         */
        protected TextView title;
        /**
         * Horizontal list of this category's videos, given a new adapter and layout manager on
         * every bind.
         */
        protected RecyclerView videoList;
        protected TextView showAll;

        /**
         * Holds the title, the horizontal video list and the show-all button
         *
         * @param view inflated item_as_category layout
         */
        public CategoryViewHolder(View view) {
            super(view);
            // Looks up the row's views once, so binding does no findViewById calls.
            this.title = (TextView) view.findViewById(R.id.itemTitle);
            this.videoList = (RecyclerView) view.findViewById(R.id.recycler_view_list);
            // Add the custom SpacingDecoration once, when the holder is made; a reused holder keeps it
            this.videoList.addItemDecoration(new SpacingDecoration(context, R.dimen.spacing_8dp));
            // The outer showAllButton is set first and then copied, so this holder keeps its own
            // button even after later holders overwrite the outer field.
            showAllButton = (TextView)view.findViewById(R.id.section_show_all_button);
            this.showAll = showAllButton;

        }
    }

    /*
    Custom SpacingDecoration for horizontal spacing
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * Gap in pixels, already converted from the dimension resource.
         */
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        /**
         * Resolves the dimension resource to whole pixels; for example, a dimen of 8dp on a screen
         * density of 2.0 gives 16 px.
         */
        public SpacingDecoration(Context context, int spacingDimen) {
            this(context.getResources().getDimensionPixelSize(spacingDimen));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Adds the gap only on the right of every item, including the last; the left, top and
            // bottom offsets stay zero.
            outRect.set(0, 0, spacing, 0);
        }
    }
}
