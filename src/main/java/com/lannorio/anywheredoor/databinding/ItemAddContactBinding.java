/*
 * Binds item_add_contact, a CardView root that wraps one Button. bind finds the button by id and
 * builds the binding, and inflate creates the card before delegating to bind.
 */
package com.lannorio.anywheredoor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannorio.anywheredoor.R;

/**
 * 添加联系人按钮项的ViewBinding类
 * 用于访问和管理联系人列表中的添加按钮
 */
public final class ItemAddContactBinding implements ViewBinding {
  /**
   * 根布局
   */
  @NonNull
  private final CardView rootView;

  /**
   * 添加联系人按钮
   */
  @NonNull
  public final Button btnAddContact;

  /**
   * Reached only through bind, once the button has been found.
   */
  private ItemAddContactBinding(@NonNull CardView rootView, @NonNull Button btnAddContact) {
    this.rootView = rootView;
    this.btnAddContact = btnAddContact;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAddContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAddContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing a parent with attachToParent false gives the card layout params for that parent
    // while leaving it detached.
    View root = inflater.inflate(R.layout.item_add_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAddContactBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnAddContact;
      Button btnAddContact = ViewBindings.findChildViewById(rootView, id);
      if (btnAddContact == null) {
        break missingId;
      }

      // The root must be a CardView; any other root type fails this cast.
      return new ItemAddContactBinding((CardView) rootView, btnAddContact);
    }
    // id is btnAddContact here, the only lookup that can fail.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
