/*
 * Wraps the inflated activity_robot_control layout. inflate builds the view tree, and bind casts
 * its root to FrameLayout, so the layout's root must be a FrameLayout or bind throws
 * ClassCastException.
 */
package com.lannorio.anywheredoor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lannorio.anywheredoor.R;

/**
 * Binding for the video call screen; the activity looks its views up by id, so only the root is
 * bound.
 */
public final class ActivityRobotControlBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ActivityRobotControlBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRobotControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRobotControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, so parent only supplies layout parameters. The view is
    // added to parent by hand only when attachToParent is true, and the one-argument inflate
    // passes no parent at all.
    View root = inflater.inflate(R.layout.activity_robot_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRobotControlBinding bind(@NonNull View rootView) {
    return new ActivityRobotControlBinding((FrameLayout) rootView);
  }
}
