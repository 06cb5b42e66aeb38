/*
 * Launches an activity of another package and completes at once, leaving the intent's extras to
 * subclasses through setStartIntent. Without a class name it asks the package manager for the
 * package's launch intent; with one it targets that exact component. Before starting, the intent
 * is checked against the package manager, so a target that cannot be resolved reports an error
 * instead of launching.
 */
package com.braririo.lib.action.act.system;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;
import com.braririo.utils.Debug;

import java.util.List;

public abstract class AdvStartActivityAction extends Action{
	protected static final String TAG = "AdvStartActivityAction";
	protected Context mContext;
	protected String mPackageName;
	protected String mClassName;
	
	public AdvStartActivityAction(Context context, String packageName){
		mContext = context;
		mPackageName = packageName;
	}
	
	public AdvStartActivityAction(Context context, String packageName, String className){
		mContext = context;
		mPackageName = packageName;
		mClassName = className;
	}
	
	public AdvStartActivityAction setContext(Context context){
		mContext = context;
		return this;
	}	
	
	public AdvStartActivityAction setPackageName(String packageName){
		mPackageName = packageName;
		return this;
	}
	
	public AdvStartActivityAction setClassName(String className){
		mClassName = className;
		return this;
	}
	
	@Override
	public boolean start(Handler handler, Bundle lastBundle){
		if(!super.start(handler, lastBundle)){
			return false;
		}
		
		// A missing package is an error even when a class name is set.
		if(mPackageName == null){
			Debug.logE(TAG, "start.mPackageName == null, return false");
			onError(null);
			return false;
		}
		Intent intent;
		if(mClassName == null){
			// This can be null when the package has no launch activity; the check below handles
			// that case.
			intent = mContext.getPackageManager().getLaunchIntentForPackage(mPackageName);
		}else{
			intent = new Intent();
			intent.setClassName(mPackageName, mClassName);
		}
		if(intent != null && isCallable(intent)){
			setStartIntent(intent, lastBundle);
			// NEW_TASK lets the start work from a context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			// Completion is reported right after the start request, without waiting for the
			// activity.
			onComplete(null);
			return true;
		}else{
			Debug.getInstance().showToast("StartActivity " + mPackageName + " failed.");
			Debug.logD(TAG, "StartActivity " + mPackageName + " failed.");
			onError(null);
			return false;
		}
	}
	
	private boolean isCallable(Intent intent) {
		// Counts the activities that can handle the intent; an empty list makes the start fail
		// with onError.
		List<ResolveInfo> infos = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return infos.size() > 0;
	}
	
	/**
	 * Called with the intent already targeted and before it is started, so subclasses can add
	 * extras, including from the previous action's bundle.
	 */
	public abstract void setStartIntent(Intent intent, Bundle lastBundle);
}
