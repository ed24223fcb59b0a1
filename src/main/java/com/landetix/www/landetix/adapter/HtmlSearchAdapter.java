package com.landetix.www.landetix.adapter;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.landetix.www.landetix.R;
import com.landetix.www.landetix.binding.StringNameBindingBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Like StringSearchAdapter, but each row renders its string as HTML.
 */
public class HtmlSearchAdapter extends BaseAdapter
        implements Filterable
{
    /**
     * The layout inflater.
     */
    private LayoutInflater inflater;
    /**
     * The list of items.
     */
    List<String> items;

    /**
     * The list of the all items used for the temp filtered.
     */
    List<String> allItems;

    /**
     * Initializes a new instance of the {@link HtmlSearchAdapter} class.
     *
     * @param strings
     *             The string list.
     */
    public HtmlSearchAdapter(final List<String> strings)
    {
        this.items = strings;
        // Same reference as items, so an empty query restores the caller's list itself rather than
        // a copy.
        this.allItems = strings;
    }

    /**
     * Gets the string at a specified position.
     *
     * @param index
     *             The index of the string to get.
     * @return The string at a specified position.
     */
    public String getStringAt(final int index)
    {
        return this.items.get(index);
    }

    /**
     * Gets an integer value of the total number of items.
     *
     * @return The item count.
     */
    @Override
    public int getCount()
    {
        return this.items.size();
    }

    /**
     * Gets the filter used for the adapter.
     *
     * @return The filter used for the adapter.
     */
    @Override
    public Filter getFilter()
    {
        // One instance is reused, so successive filter() calls go through the same Filter, which
        // drops queued requests that a newer one supersedes.
        if (this.filter == null)
        {
            this.filter = new HtmlSearchFilter();
        }

        return this.filter;
    }

    /**
     * The filter used for the adapter
     */
    HtmlSearchFilter filter;

    /**
     * Gets an {@link Object} of the specified position.
     *
     * @param i
     *             The index of the {@link Object} to get.
     * @return The {@link Object} at a specified position.
     */
    @Override
    public Object getItem(final int i)
    {
        return this.getStringAt(i);
    }

    /**
     * Gets the id of the specified position.
     *
     * @param i
     *             The index.
     * @return The position used as the id.
     */
    @Override
    public long getItemId(final int i)
    {
        // Ids are positions, so they change whenever filtering changes the list.
        return i;
    }

    /**
     * Gets the view of the current item, rendering the item text as HTML.
     *
     * @param position
     *             The item's position.
     * @param convertView
     *             The convertView.
     * @param parent
     *             The parent.
     * @return The view of the current item.
     */
    @Override
    public View getView(
            final int position,
            final View convertView,
            final ViewGroup parent)
    {
        if (this.inflater == null)
        {
            // Created from the first parent's context and cached for later rows.
            this.inflater = (LayoutInflater) parent
                    .getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        final StringNameBindingBase binding = DataBindingUtil.inflate(
                this.inflater,
                R.layout.item_as_search_list_row,
                parent,
                false);
        binding.stringName.setText(fromHtml(this.items.get(position)));
        return binding.getRoot();
    }

    /**
     * Renders an item from its markup, as its row shows it.
     *
     * @param item
     *             The item's raw string.
     * @return The rendered text.
     */
    private static Spanned fromHtml(final String item)
    {
        // From API 24 the mode argument is required. FROM_HTML_MODE_LEGACY gives the same
        // rendering as the one-argument call used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return Html.fromHtml(item, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(item);
    }

    /**
     * Implements the {@link HtmlSearchFilter} class.
     */
    private class HtmlSearchFilter extends Filter
    {
        /**
         * Programmatically filters the items.
         *
         * @param constraint
         *             The constraint used for the filter.
         * @return The filter results.
         */

        @Override
        protected FilterResults performFiltering(final CharSequence constraint)
        {
            final FilterResults oReturn = new FilterResults();

            // check if the search bar is empty or not.
            if ((constraint != null) && (constraint.length() > 0))
            {
                // Initialize the List to store the matching strings.
                final List<String> tempList = new ArrayList<String>();

                // Adds the strings that contain the entered text, ignoring case.
                for (int i = 0; i < HtmlSearchAdapter.this.allItems.size(); i++)
                {
                    // if `contains` == true then value found. Matching runs on the text the row
                    // shows, the string rendered from its markup, so "b" does not match "<b>x</b>".
                    if (fromHtml(HtmlSearchAdapter.this.allItems.get(i)).toString().toUpperCase().contains(
                            constraint.toString().toUpperCase()))
                    {
                        tempList.add(HtmlSearchAdapter.this.allItems.get(i));
                    }
                }

                oReturn.count = tempList.size();
                oReturn.values = tempList;
            }
            else
            {
                // A null or empty constraint restores the full list.
                oReturn.count = HtmlSearchAdapter.this.allItems.size();
                oReturn.values = HtmlSearchAdapter.this.allItems;
            }

            return oReturn;
        }

        /**
         * Notifies the items which are filtered.
         *
         * @param constraint
         *             The constraint used for the filter.
         * @param oResults
         *             The results of the filtering.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(
                final CharSequence constraint,
                final FilterResults oResults)
        {
            // Runs on the UI thread and replaces the visible list.
            HtmlSearchAdapter.this.items = (List<String>) oResults.values;
            notifyDataSetChanged();
        }
    }
}
