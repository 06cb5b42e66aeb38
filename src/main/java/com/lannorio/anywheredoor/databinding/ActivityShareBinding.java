/*
 * Holds typed references to the views of the activity_share layout. A binding comes either from
 * inflate, which builds the layout and hands its root to bind, or from bind alone on a tree that
 * is already inflated. bind looks up all six child views by id and calls the private constructor
 * only if every one is found, so each public field of a finished binding points at a live view.
 * getRoot returns the LinearLayout that the caller shows or adds to a container.
 */
package com.lannorio.anywheredoor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannorio.anywheredoor.R;

/**
 * 分享页面的 ViewBinding 类
 */
public final class ActivityShareBinding implements ViewBinding {
  /**
   * 根视图,这里是整个分享页面的根节点 (LinearLayout)
   * 包含所有子组件的容器
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * 返回按钮
   * 用于返回上一个页面
   */
  @NonNull
  public final Button btnBack;

  /**
   * 二维码图片容器
   * 用于显示房间二维码
   */
  @NonNull
  public final ImageView ivQRCode;

  /**
   * 分享说明文本 - 显示分享的使用说明和提示信息
   */
  @NonNull
  public final TextView shareInstruction;

  /**
   * 访问口令显示文本 - 显示房间的访问口令
   */
  @NonNull
  public final TextView tvAccessPassword;

  /**
   * 邀请标题文本 - 显示分享页面的标题
   */
  @NonNull
  public final TextView tvInviteTitle;

  /**
   * 房间号显示文本 - 显示当前房间的号码
   */
  @NonNull
  public final TextView tvRoomNumber;

  /**
   * Private so that instances exist only after bind has resolved every view; the constructor
   * itself does no checks.
   */
  private ActivityShareBinding(@NonNull LinearLayout rootView, @NonNull Button btnBack,
      @NonNull ImageView ivQRCode, @NonNull TextView shareInstruction,
      @NonNull TextView tvAccessPassword, @NonNull TextView tvInviteTitle,
      @NonNull TextView tvRoomNumber) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.ivQRCode = ivQRCode;
    this.shareInstruction = shareInstruction;
    this.tvAccessPassword = tvAccessPassword;
    this.tvInviteTitle = tvInviteTitle;
    this.tvRoomNumber = tvRoomNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root gets no layout params from a container and is attached nowhere; the
    // caller must add getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root, which bind needs; with
    // true the inflater would return parent instead. Attaching is therefore done by hand below,
    // and parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in field order, so if several views are absent only the earliest one is
    // reported, btnBack ahead of ivQRCode.
    missingId: {
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.ivQRCode;
      ImageView ivQRCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQRCode == null) {
        break missingId;
      }

      id = R.id.shareInstruction;
      TextView shareInstruction = ViewBindings.findChildViewById(rootView, id);
      if (shareInstruction == null) {
        break missingId;
      }

      id = R.id.tvAccessPassword;
      TextView tvAccessPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvAccessPassword == null) {
        break missingId;
      }

      id = R.id.tvInviteTitle;
      TextView tvInviteTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteTitle == null) {
        break missingId;
      }

      id = R.id.tvRoomNumber;
      TextView tvRoomNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvRoomNumber == null) {
        break missingId;
      }

      // The layout's root element must be a LinearLayout; any other root type fails here with a
      // ClassCastException.
      return new ActivityShareBinding((LinearLayout) rootView, btnBack, ivQRCode, shareInstruction,
          tvAccessPassword, tvInviteTitle, tvRoomNumber);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
