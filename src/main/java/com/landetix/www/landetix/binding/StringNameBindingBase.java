/*
 * Exposes the single TextView of a small layout as stringName. It is assigned once, after
 * ViewDataBinding receives the component, root and observed-field count.
 */
package com.landetix.www.landetix.binding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

public abstract class StringNameBindingBase extends ViewDataBinding  {

    public final TextView stringName;

    protected StringNameBindingBase(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , TextView stringName
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.stringName = stringName;
    }

}
