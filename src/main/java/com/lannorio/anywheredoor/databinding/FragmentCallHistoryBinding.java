/*
 * Binds fragment_call_history, whose FrameLayout root contains a LinearLayout with id
 * emptyStateLayout and a RecyclerView. bind requires both views and exposes them as final fields.
 * inflate builds the tree and then delegates to bind, so both entry points go through the same
 * check.
 */
package com.lannorio.anywheredoor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannorio.anywheredoor.R;

public final class FragmentCallHistoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Set only from bind's lookup of R.id.emptyStateLayout, so it is non-null on any binding that
   * was constructed.
   */
  @NonNull
  public final LinearLayout emptyStateLayout;

  @NonNull
  public final RecyclerView recyclerViewCallHistory;

  private FragmentCallHistoryBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout emptyStateLayout, @NonNull RecyclerView recyclerViewCallHistory) {
    this.rootView = rootView;
    this.emptyStateLayout = emptyStateLayout;
    this.recyclerViewCallHistory = recyclerViewCallHistory;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCallHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCallHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null only when attachToParent is false; otherwise the addView call below
    // throws.
    View root = inflater.inflate(R.layout.fragment_call_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCallHistoryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // emptyStateLayout is checked first, so when both views are absent the error names
    // emptyStateLayout.
    missingId: {
      id = R.id.emptyStateLayout;
      LinearLayout emptyStateLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateLayout == null) {
        break missingId;
      }

      id = R.id.recyclerViewCallHistory;
      RecyclerView recyclerViewCallHistory = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewCallHistory == null) {
        break missingId;
      }

      // The layout's root must be a FrameLayout for this cast to succeed.
      return new FragmentCallHistoryBinding((FrameLayout) rootView, emptyStateLayout,
          recyclerViewCallHistory);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
