/*
 * Binds the dialog_add_contact layout. inflate creates the view tree and passes its root to bind,
 * which looks up the name field, the two radio buttons, their group and the avatar image by id.
 * bind returns a binding only when all five are found; otherwise it throws a NullPointerException
 * that names the first missing id. Every field is final and set once, so a binding keeps referring
 * to the views it was built from.
 */
package com.lannorio.anywheredoor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannorio.anywheredoor.R;

/**
 * 添加联系人对话框的ViewBinding类
 */
public final class DialogAddContactBinding implements ViewBinding {
  /**
   * 根布局
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * 联系人名字输入框
   */
  @NonNull
  public final EditText etContactName;

  /**
   * 家庭成员单选按钮
   */
  @NonNull
  public final RadioButton radioFamily;

  /**
   * 身份选择单选按钮组
   */
  @NonNull
  public final RadioGroup radioGroupIdentity;

  /**
   * 客人单选按钮
   */
  @NonNull
  public final RadioButton radioGuest;

  /**
   * 选中的头像显示
   */
  @NonNull
  public final ImageView selectedAvatar;

  /**
   * Only bind calls this, after all five lookups have succeeded.
   */
  private DialogAddContactBinding(@NonNull LinearLayout rootView, @NonNull EditText etContactName,
      @NonNull RadioButton radioFamily, @NonNull RadioGroup radioGroupIdentity,
      @NonNull RadioButton radioGuest, @NonNull ImageView selectedAvatar) {
    this.rootView = rootView;
    this.etContactName = etContactName;
    this.radioFamily = radioFamily;
    this.radioGroupIdentity = radioGroupIdentity;
    this.radioGuest = radioGuest;
    this.selectedAvatar = selectedAvatar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddContactBinding inflate(@NonNull LayoutInflater inflater) {
    // The root stays detached and gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is added to parent after inflation rather than by the inflater, so bind receives
    // the dialog's own LinearLayout and not the parent.
    View root = inflater.inflate(R.layout.dialog_add_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddContactBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.etContactName;
      EditText etContactName = ViewBindings.findChildViewById(rootView, id);
      if (etContactName == null) {
        break missingId;
      }

      id = R.id.radioFamily;
      RadioButton radioFamily = ViewBindings.findChildViewById(rootView, id);
      if (radioFamily == null) {
        break missingId;
      }

      // The group and its buttons are each looked up under the root by id; the buttons are not
      // reached through the group.
      id = R.id.radioGroupIdentity;
      RadioGroup radioGroupIdentity = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupIdentity == null) {
        break missingId;
      }

      id = R.id.radioGuest;
      RadioButton radioGuest = ViewBindings.findChildViewById(rootView, id);
      if (radioGuest == null) {
        break missingId;
      }

      id = R.id.selectedAvatar;
      ImageView selectedAvatar = ViewBindings.findChildViewById(rootView, id);
      if (selectedAvatar == null) {
        break missingId;
      }

      // Fails with a ClassCastException if the layout's root is not a LinearLayout.
      return new DialogAddContactBinding((LinearLayout) rootView, etContactName, radioFamily,
          radioGroupIdentity, radioGuest, selectedAvatar);
    }
    // id still holds the value set just before the lookup that failed, and getResourceName turns
    // it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
