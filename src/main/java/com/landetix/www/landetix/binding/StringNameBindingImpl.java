/*
 * Binds the single-text layout. mapBindings fills two slots: slot 0 with the root RelativeLayout
 * and slot 1 with the view whose ID is R.id.stringName. The private constructor casts both and
 * hands the TextView to StringNameBindingBase. As in the other bindings, invalidateAll sets the
 * dirty flag to 1 and executeBindings clears it, with no variables to apply.
 */
package com.landetix.www.landetix.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landetix.www.landetix.R;

public class StringNameBindingImpl extends StringNameBindingBase {

    private long mDirtyFlags = -1L;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final RelativeLayout rootLayout;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.stringName, 1);
    }

    public StringNameBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root){
        // Two slots suffice: the root plus the one ID-mapped TextView.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private StringNameBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            );
        this.rootLayout = (RelativeLayout) bindings[0];
        // After the root's tag is cleared, setRootTag attaches this binding to the root view and
        // invalidateAll schedules the first bind.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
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
        this.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }
}
