/*
 * Connects DetailsFragment's view fields to the views of an inflated layout, and clears them again
 * later. The constructor looks up each id in the source view and assigns it to the matching field.
 * unbind nulls every field and drops the target, so it may be called only once.
 */
package com.garrirel.popularmovies;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DetailsFragment_ViewBinding implements Unbinder {
  private DetailsFragment target;

  public DetailsFragment_ViewBinding(DetailsFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing or the view has another type. The quoted
    // field name is used in that error.
    target.ivBackdrop = Utils.findRequiredViewAsType(source, R.id.ivBackdrop, "field 'ivBackdrop'", ImageView.class);
    target.ivPoster = Utils.findRequiredViewAsType(source, R.id.ivPoster, "field 'ivPoster'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.tvReleaseDate = Utils.findRequiredViewAsType(source, R.id.tvReleaseDate, "field 'tvReleaseDate'", TextView.class);
    target.tvRating = Utils.findRequiredViewAsType(source, R.id.tvRating, "field 'tvRating'", TextView.class);
    target.tvOverview = Utils.findRequiredViewAsType(source, R.id.tvOverview, "field 'tvOverview'", TextView.class);
    target.btnFavourite = Utils.findRequiredViewAsType(source, R.id.btnFavourite, "field 'btnFavourite'", Button.class);
    target.llTrailers = Utils.findRequiredViewAsType(source, R.id.llTrailers, "field 'llTrailers'", LinearLayout.class);
    target.llReviews = Utils.findRequiredViewAsType(source, R.id.llReviews, "field 'llReviews'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    DetailsFragment target = this.target;
    // A second unbind throws, because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the fragment from holding the old views after its view is gone.
    target.ivBackdrop = null;
    target.ivPoster = null;
    target.tvTitle = null;
    target.tvReleaseDate = null;
    target.tvRating = null;
    target.tvOverview = null;
    target.btnFavourite = null;
    target.llTrailers = null;
    target.llReviews = null;
  }
}
