/*
 * Binds item_avatar_grid, a LinearLayout root around one RoundImageView. bind finds the image by
 * id or throws, and inflate creates the item before delegating to bind.
 */
package com.lannorio.anywheredoor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannorio.anywheredoor.R;
import com.lannorio.anywheredoor.RoundImageView;

/**
 * 头像网格项的ViewBinding类
 * 用于显示头像选择网格中的单个头像项
 */
public final class ItemAvatarGridBinding implements ViewBinding {
  /**
   * 根布局
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * 圆形头像显示
   */
  @NonNull
  public final RoundImageView ivAvatarGrid;

  /**
   * Called only from bind after the image lookup succeeds.
   */
  private ItemAvatarGridBinding(@NonNull LinearLayout rootView,
      @NonNull RoundImageView ivAvatarGrid) {
    this.rootView = rootView;
    this.ivAvatarGrid = ivAvatarGrid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAvatarGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAvatarGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.item_avatar_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAvatarGridBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ivAvatarGrid;
      // The generic lookup is cast to RoundImageView on assignment, so a view of another type with
      // this id fails with a ClassCastException.
      RoundImageView ivAvatarGrid = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatarGrid == null) {
        break missingId;
      }

      return new ItemAvatarGridBinding((LinearLayout) rootView, ivAvatarGrid);
    }
    // The message can only name ivAvatarGrid, the single required view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
