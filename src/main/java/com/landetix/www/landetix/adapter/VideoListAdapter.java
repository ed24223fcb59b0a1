/*
 * Shows a vertical list of VideoItem rows, each with a name, an optional date (displayMode 1) and
 * a thumbnail loaded by Glide from the item's imageUrl. Binding the last row calls
 * loadMoreListener.onProgress, so the caller can load more items. Filtering compares a lowercased
 * query with lowercased names in allItems, the constructor's list, and publishes the matches into
 * items. setItems swaps only the shown list. Row taps go to an optional ListClickListener with the
 * item and its position.
 */
package com.landetix.www.landetix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.landetix.www.landetix.R;
import com.landetix.www.landetix.model.VideoItem;
import com.landetix.www.landetix.net.ProgressListener;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable{
    /**
     * The list currently shown; it is the same instance as allItems until setItems or a filter
     * result replaces it.
     */
    private List<VideoItem> items = new ArrayList<>();
    /**
     * Set only in the constructor; every filter pass searches this list.
     */
    private List<VideoItem> allItems = new ArrayList<>();
    private ListClickListener clickListener;
    /**
     * 1 shows the date view, and any other value hides it.
     */
    private int displayMode = 0;
    /**
     * 1 while a non-empty query is applied; reset to 0 by an empty query or by creating a holder.
     */
    private int filterActive = 0;
    /**
     * The last position bound with no filter active; -1 until then.
     */
    private int selectedPosition = -1;
    private boolean loadEnabled=true;
    private ProgressListener loadMoreListener;
    private Context context;

    /**
     * Ignores binds made while filtered, so a position within the filtered list is never stored.
     */
    private void rememberPosition(View itemView,int position){
        if (filterActive==0) selectedPosition = position;
    }

    /**
     * No copy is made; the caller's list, which must be non-null, becomes both the shown and the
     * full list.
     */
    public VideoListAdapter(Context context, List<VideoItem> items,
                            ProgressListener loadMoreListener, int displayMode) {
        this.items = items;
        this.allItems  = items;
        this.loadMoreListener = loadMoreListener;
        this.displayMode = displayMode;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Row layout for this adapter; it is inflated against the parent but not attached to it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_as_list_view_as_videos, parent, false);
        return new ListVideoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ListVideoViewHolder) {
            final ListVideoViewHolder h = (ListVideoViewHolder) holder;
            final VideoItem item = items.get(position);
            h.title.setText(item.name);
            // Only displayMode 1 shows the date; GONE in the other case also removes its space
            // from the row.
            if (this.displayMode==1){
                h.date.setVisibility(View.VISIBLE);
                h.date.setText(item.date);
            } else {
                h.date.setVisibility(View.GONE);
            }
            Glide.with(context).load(item.imageUrl).into(h.thumbnail);

            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener == null) return;
                    // Reads items at tap time using the bind-time position, which
                    // notifyDataSetChanged refreshes by rebinding.
                    clickListener.onItemClick(v, items.get(position), position);
                }
            });
            // the last item was reached, ask for more
            if (position == items.size() - 1) {
                // Called on every bind of the final row, so the same position can be reported
                // again after a filter or setItems; for example, with 10 items each bind of
                // position 9 calls onProgress(9). The listener must not be null.
                loadMoreListener.onProgress(position);
            }
            rememberPosition(h.itemView,position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Each attach adds another scroll listener to the RecyclerView.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                loadEnabled=false;
                super.onScrollStateChanged(recyclerView, newState);
            }

        });

        super.onAttachedToRecyclerView(recyclerView);
    }

    public void setClickListener(VideoListAdapter.ListClickListener clickListener) {
        this.clickListener = clickListener;
    }


    /**
     * allItems stays as it was, so the next filter pass searches the constructor's list, not this
     * one.
     */
    public void setItems(List<VideoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // A fresh Filter is built for each call, and it needs a non-null query.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Lowercased like the titles it is matched against, so case does not matter.
                String charString = charSequence.toString().toLowerCase();
                // This runs on the filter thread, so the result is built in its own variable;
                // items is replaced only by publishResults, on the UI thread.
                List<VideoItem> resultList;
                if (charString.isEmpty()) {
                    // An empty query returns the full list itself, not a copy.
                    resultList = allItems;
                    filterActive = 0;
                } else {

                    filterActive = 1;

                    List<VideoItem> filteredList = new ArrayList<>();


                    // For example, the query "intro" keeps a name "Intro to Sales", lowercased to
                    // "intro to sales".
                    for (VideoItem row : allItems) {

                        // match the query against the lowercased video name
                    if (row.name.toLowerCase().contains(charString) || row.name.toLowerCase().startsWith(charString)
                                || row.name.toLowerCase().endsWith(charString)) {
                            filteredList.add(row);
                        }
                    }

                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                filterResults.count = resultList.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The unchecked cast holds because values is always a List of VideoItem built
                // above.
                items = (List<VideoItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface ListClickListener {
        void onItemClick(View view, VideoItem item, int position);
    }



    public class ListVideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView title,date;
        public View container;


        public ListVideoViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.image);
            title = v.findViewById(R.id.title);
             // This layout's date view has its own id, different from the one in the other video
             // list layout.
             date = v.findViewById(R.id.launcheddate);
            container = v.findViewById(R.id.lyt_parent);
            // Creating any holder clears the outer adapter's filter flag.
            filterActive = 0;
        }



    }
}
