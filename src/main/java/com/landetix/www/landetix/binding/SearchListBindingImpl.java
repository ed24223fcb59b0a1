/*
 * Binds the searchable list layout. mapBindings fills nine slots from the inflated tree: slot 0
 * holds the root LinearLayout, slots 1 to 3 the three relative layouts, and slots 4 to 8 the views
 * whose IDs appear in sViewsWithIds. The private constructor casts the slots and passes them to
 * SearchListBindingBase. With no bound variables, the only state is the dirty flag, which
 * invalidateAll sets and executeBindings clears.
 */
package com.landetix.www.landetix.binding;

import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landetix.www.landetix.R;

public class SearchListBindingImpl extends SearchListBindingBase {

    /**
     * Starts at -1, so the binding counts as pending even before invalidateAll stores 1.
     */
    private long mDirtyFlags = -1L;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final LinearLayout rootLayout;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appBarLayout, 4);
        sViewsWithIds.put(R.id.toolbar, 5);
        sViewsWithIds.put(R.id.search_view, 6);
        sViewsWithIds.put(R.id.search_filter, 7);
        // For example, R.id.search_list_view maps to slot 8, the slot cast to ListView below.
        sViewsWithIds.put(R.id.search_list_view, 8);
    }

    public SearchListBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root){
        // The array size, 9, is one more than the highest slot used, 8. There are no included
        // layouts, so sIncludes stays null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private SearchListBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A field count of 0 means no observable values are watched. Each index must match the
        // view type at that slot, or the cast throws.
        super(bindingComponent, root, 0
            , (AppBarLayout) bindings[4]
            , (RelativeLayout) bindings[1]
            , (RelativeLayout) bindings[2]
            , (RelativeLayout) bindings[3]
            , (TextView) bindings[7]
            , (ListView) bindings[8]
            , (SearchView) bindings[6]
            , (Toolbar) bindings[5]
            );
        this.leftLayout.setTag(null);
        this.middleLayout.setTag(null);
        this.rightLayout.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Stores this binding on the root view so it can be looked up from the view. invalidateAll
        // then requests the first bind.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // The flag is read under the same lock that invalidateAll and executeBindings use to
            // write it.
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void invalidateAll() {
        synchronized(this) {
            this.mDirtyFlags = 1L;
        }
        // Called after the lock is released; requestRebind defers the work to executeBindings.
        this.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing in one synchronized step keeps a concurrent invalidateAll from being
        // cleared unseen.
        synchronized(this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }
}
