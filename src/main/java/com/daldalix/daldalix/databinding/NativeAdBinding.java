/*
 * Gives typed access to the views of a native ad layout. inflate builds the tree with no parent,
 * and the constructor looks up the container, headline, body, icon, rating, price, store,
 * advertiser and call-to-action views under the root. The root is stored twice, as rootView for
 * getRoot and as the public adView, so callers reach the ad view itself without another lookup.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.daldalix.daldalix.R;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Binding for R.layout.native_ad. The root NativeAdView is also the adView field.
 */
public final class NativeAdBinding implements ViewBinding {
  @NonNull
  private final NativeAdView rootView;

  @NonNull
  public final LinearLayout adContainer;

  @NonNull
  public final NativeAdView adView;

  @NonNull
  public final TextView advertiser;

  @NonNull
  public final TextView body;

  @NonNull
  public final Button callToAction;

  @NonNull
  public final TextView headline;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView price;

  @NonNull
  public final RatingBar starRating;

  @NonNull
  public final TextView store;

  private NativeAdBinding(@NonNull NativeAdView rootView) {
    this.rootView = rootView;
    // The layout's root is the ad view, so no lookup is needed; adView and rootView reference the
    // same object, and anything set through one is seen through the other.
    this.adView = rootView;
    // These lookups run once, within the root's tree, and the fields keep whatever they found for
    // the binding's lifetime.
    this.adContainer = rootView.findViewById(R.id.adContainer);
    this.advertiser = rootView.findViewById(R.id.ad_advertiser);
    this.body = rootView.findViewById(R.id.ad_body);
    this.callToAction = rootView.findViewById(R.id.ad_call_to_action);
    this.headline = rootView.findViewById(R.id.ad_headline);
    this.icon = rootView.findViewById(R.id.ad_app_icon);
    this.price = rootView.findViewById(R.id.ad_price);
    this.starRating = rootView.findViewById(R.id.ad_stars);
    this.store = rootView.findViewById(R.id.ad_store);
  }

  @Override
  @NonNull
  public NativeAdView getRoot() {
    return rootView;
  }

  @NonNull
  public static NativeAdBinding inflate(@NonNull LayoutInflater inflater) {
    // The cast throws ClassCastException if the layout's root is not a NativeAdView; the returned
    // tree has no parent yet.
    return new NativeAdBinding((NativeAdView) inflater.inflate(R.layout.native_ad, null, false));
  }
}
