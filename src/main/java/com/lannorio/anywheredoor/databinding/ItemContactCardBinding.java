/*
 * Binds item_contact_card, a CardView that holds three buttons, a RoundImageView avatar and two
 * TextViews. inflate creates the card and passes its root to bind, which resolves all six children
 * in field order and throws at the first one that is missing. The binding only keeps references to
 * these views; it sets no listeners and no content, so callers must do both.
 */
package com.lannorio.anywheredoor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannorio.anywheredoor.R;
import com.lannorio.anywheredoor.RoundImageView;

public final class ItemContactCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Found by R.id.btnDelete; like every field here it is non-null once the binding exists.
   */
  @NonNull
  public final Button btnDelete;

  @NonNull
  public final Button btnEdit;

  @NonNull
  public final Button btnShare;

  /**
   * Must be a RoundImageView, since the generic lookup is cast to that type on assignment.
   */
  @NonNull
  public final RoundImageView ivAvatar;

  @NonNull
  public final TextView tvIdentity;

  @NonNull
  public final TextView tvName;

  private ItemContactCardBinding(@NonNull CardView rootView, @NonNull Button btnDelete,
      @NonNull Button btnEdit, @NonNull Button btnShare, @NonNull RoundImageView ivAvatar,
      @NonNull TextView tvIdentity, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.btnShare = btnShare;
    this.ivAvatar = ivAvatar;
    this.tvIdentity = tvIdentity;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactCardBinding inflate(@NonNull LayoutInflater inflater) {
    // The card is left detached, with no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the inflater returns the card itself; adding it to parent happens
    // below, and only when requested.
    View root = inflater.inflate(R.layout.item_contact_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactCardBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Buttons are checked before the avatar and texts, so a layout missing btnDelete and tvName
    // reports btnDelete.
    missingId: {
      id = R.id.btnDelete;
      Button btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      Button btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btnShare;
      Button btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      RoundImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.tvIdentity;
      TextView tvIdentity = ViewBindings.findChildViewById(rootView, id);
      if (tvIdentity == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The layout's root must be a CardView or this cast throws a ClassCastException.
      return new ItemContactCardBinding((CardView) rootView, btnDelete, btnEdit, btnShare, ivAvatar,
          tvIdentity, tvName);
    }
    // The message names only the first missing view, even when others are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
