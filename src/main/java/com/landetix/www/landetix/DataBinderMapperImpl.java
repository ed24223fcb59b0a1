/*
 * Builds a data-binding object for a view inflated from one of three known layouts. A static table
 * maps each layout resource id to a small key from 1 to 3. getDataBinder uses that key to pick a
 * case, checks that the view's tag names the expected layout, and then constructs the matching
 * binding class. Layouts not in the table give null. collectDependencies supplies the base
 * adapters mapper, so that layouts it knows about can also be resolved.
 */
package com.landetix.www.landetix;

import android.databinding.ViewDataBinding;
import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;

import com.landetix.www.landetix.binding.SearchBindingImpl;
import com.landetix.www.landetix.binding.StringNameBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Keys start at 1 because SparseIntArray.get returns 0 for a missing id, so 0 means "layout
     * not mapped".
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(3);

    static {
        layoutIds.put(R.layout.activity_as_search, 1);
        layoutIds.put(R.layout.activity_ms_search, 2);
        layoutIds.put(R.layout.item_as_search_list_row, 3);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // For a layout outside the table this is 0, so the method falls through to return null.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // A mapped layout whose root view has no tag throws here instead of returning null.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // In each case the tag must be exactly "layout/<layout name>_0". Any other tag throws
            // IllegalArgumentException naming the expected layout.
            switch (localizedLayoutId) {
                case 1: {
                    if ("layout/activity_as_search_0".equals(tag)) {
                        return new SearchBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_as_search is invalid. Received: " + tag);
                }
                case 2: {
                    if ("layout/activity_ms_search_0".equals(tag)) {
                        return new com.landetix.www.landetix.binding.SearchListBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_ms_search is invalid. Received: " + tag);
                }
                case 3: {
                    if ("layout/item_as_search_list_row_0".equals(tag)) {
                        return new StringNameBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_as_search_list_row is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null or empty array returns null. Otherwise only the first view's tag is checked, and
        // null is returned for every layout, the three mapped ones included.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 1 matches the single dependency added.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
