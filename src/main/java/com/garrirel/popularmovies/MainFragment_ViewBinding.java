/*
 * Finds MainFragment's recycler view and sort spinner in the given view by id and assigns them to
 * its fields, failing if either view is missing or has another type. unbind clears both fields.
 */
package com.garrirel.popularmovies;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainFragment_ViewBinding implements Unbinder {
  private MainFragment target;

  public MainFragment_ViewBinding(MainFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rvPosters, "field 'recyclerView'", RecyclerView.class);
    target.mSpnSort = Utils.findRequiredViewAsType(source, R.id.spnSort, "field 'mSpnSort'", Spinner.class);
  }

  @Override
  public void unbind() {
    MainFragment target = this.target;
    // A second unbind throws, because the first one already dropped the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.mSpnSort = null;
  }
}
