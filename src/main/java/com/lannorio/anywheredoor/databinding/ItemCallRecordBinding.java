/*
 * Binds item_call_record, a FrameLayout root holding ten required views: a callback ImageButton,
 * two LinearLayouts with ids deleteBackground and mainContent, a RoundImageView avatar, a status
 * ImageView and five TextViews. inflate creates the item and passes its root to bind, which
 * resolves the ten views in field order and stops at the first one that is absent. Only when all
 * ten are found does the private constructor run, so every public field of a binding is non-null
 * and fixed for its lifetime. getRoot returns the FrameLayout that contains them all.
 */
package com.lannorio.anywheredoor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannorio.anywheredoor.R;
import com.lannorio.anywheredoor.RoundImageView;

/**
 * 通话记录项的ViewBinding类
 * 用于访问和管理通话记录列表中的单个通话记录项
 */
public final class ItemCallRecordBinding implements ViewBinding {
  /**
   * 根布局
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * 回拨按钮
   */
  @NonNull
  public final ImageButton btnCallback;

  /**
   * 删除背景
   */
  @NonNull
  public final LinearLayout deleteBackground;

  /**
   * 头像显示
   */
  @NonNull
  public final RoundImageView ivAvatar;

  /**
   * 通话状态图标
   */
  @NonNull
  public final ImageView ivCallStatus;

  /**
   * 主要内容区域
   */
  @NonNull
  public final LinearLayout mainContent;

  /**
   * 通话日期显示
   */
  @NonNull
  public final TextView tvCallDate;

  /**
   * 通话时长显示
   */
  @NonNull
  public final TextView tvCallDuration;

  /**
   * 通话状态文本
   */
  @NonNull
  public final TextView tvCallStatusText;

  /**
   * 身份显示
   */
  @NonNull
  public final TextView tvIdentity;

  /**
   * 名称显示
   */
  @NonNull
  public final TextView tvName;

  /**
   * Parameters come in the same order as bind's lookups; only bind calls this, after every lookup
   * has succeeded.
   */
  private ItemCallRecordBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnCallback,
      @NonNull LinearLayout deleteBackground, @NonNull RoundImageView ivAvatar,
      @NonNull ImageView ivCallStatus, @NonNull LinearLayout mainContent,
      @NonNull TextView tvCallDate, @NonNull TextView tvCallDuration,
      @NonNull TextView tvCallStatusText, @NonNull TextView tvIdentity, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnCallback = btnCallback;
    this.deleteBackground = deleteBackground;
    this.ivAvatar = ivAvatar;
    this.ivCallStatus = ivCallStatus;
    this.mainContent = mainContent;
    this.tvCallDate = tvCallDate;
    this.tvCallDuration = tvCallDuration;
    this.tvCallStatusText = tvCallStatusText;
    this.tvIdentity = tvIdentity;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCallRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): no parent layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCallRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the item's own FrameLayout for bind; when attachToParent
    // is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.item_call_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCallRecordBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Order decides what is reported: if both tvCallDate and tvName are missing, the message names
    // tvCallDate because it is checked first.
    missingId: {
      id = R.id.btnCallback;
      ImageButton btnCallback = ViewBindings.findChildViewById(rootView, id);
      if (btnCallback == null) {
        break missingId;
      }

      id = R.id.deleteBackground;
      LinearLayout deleteBackground = ViewBindings.findChildViewById(rootView, id);
      if (deleteBackground == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      // This lookup needs a RoundImageView; a plain ImageView with this id would fail the cast on
      // assignment.
      RoundImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivCallStatus;
      ImageView ivCallStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivCallStatus == null) {
        break missingId;
      }

      // mainContent and deleteBackground are separate required views; neither may be left out of
      // the layout.
      id = R.id.mainContent;
      LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.tvCallDate;
      TextView tvCallDate = ViewBindings.findChildViewById(rootView, id);
      if (tvCallDate == null) {
        break missingId;
      }

      id = R.id.tvCallDuration;
      TextView tvCallDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvCallDuration == null) {
        break missingId;
      }

      // tvCallStatusText is a TextView separate from the ivCallStatus icon, and both must be
      // present.
      id = R.id.tvCallStatusText;
      TextView tvCallStatusText = ViewBindings.findChildViewById(rootView, id);
      if (tvCallStatusText == null) {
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

      // The layout's root must be a FrameLayout or this cast throws a ClassCastException.
      return new ItemCallRecordBinding((FrameLayout) rootView, btnCallback, deleteBackground,
          ivAvatar, ivCallStatus, mainContent, tvCallDate, tvCallDuration, tvCallStatusText,
          tvIdentity, tvName);
    }
    // id still holds the id whose lookup just failed, and getResourceName turns it into a readable
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
