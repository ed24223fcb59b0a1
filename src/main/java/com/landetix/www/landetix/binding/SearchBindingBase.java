/*
 * Holds the views of a search screen layout for data binding: an app bar, a toolbar, a search
 * field, a filter label, a result list and three relative layouts, each exposed as a public final
 * field. A subclass finds the views in the inflated layout and passes them to the constructor,
 * which assigns every field once.
 */
package com.landetix.www.landetix.binding;

import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class SearchBindingBase extends ViewDataBinding  {

    public final AppBarLayout appBarLayout;
    public final RelativeLayout leftLayout;
    public final RelativeLayout middleLayout;
    public final RelativeLayout rightLayout;
    public final TextView searchFilter;
    public final ListView searchListView;
    public final SearchView searchView;
    public final Toolbar toolbar;

    /**
     * ViewDataBinding receives the component, root view and count of observed fields before the
     * views are stored. The views arrive by position, so a caller's argument order must match this
     * parameter list.
     */
    protected SearchBindingBase(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , AppBarLayout appBarLayout
        , RelativeLayout leftLayout
        , RelativeLayout middleLayout
        , RelativeLayout rightLayout
        , TextView searchFilter
        , ListView searchListView
        , SearchView searchView
        , Toolbar toolbar
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appBarLayout = appBarLayout;
        this.leftLayout = leftLayout;
        this.middleLayout = middleLayout;
        this.rightLayout = rightLayout;
        this.searchFilter = searchFilter;
        this.searchListView = searchListView;
        this.searchView = searchView;
        this.toolbar = toolbar;
    }

}
