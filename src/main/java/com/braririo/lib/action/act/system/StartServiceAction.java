/*
 * Starts a service named by package and class, adding an optional bundle of extras. It reports
 * completion right after the request, without waiting for the service. Both names are required: if
 * either is null, onError is called and no intent is built.
 */
package com.braririo.lib.action.act.system;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;

public class StartServiceAction extends Action{
	protected Context mContext;
	protected String mPackageName;
	protected String mClassName;
	
	private Bundle mIntentBundle = null;
	
	public StartServiceAction(Context context, String packageName, String className, Bundle intentBundle){
		mContext = context;
		mPackageName = packageName;
		mClassName = className;
		mIntentBundle = intentBundle;
	}
	
	public StartServiceAction setContext(Context context){
		mContext = context;
		return this;
	}	
	
	public StartServiceAction setPackageName(String packageName){
		mPackageName = packageName;
		return this;
	}
	
	public StartServiceAction setClassName(String className){
		mClassName = className;
		return this;
	}
	
	public StartServiceAction setIntentBundle(Bundle intentBundle){
		mIntentBundle = intentBundle;
		return this;
	}
	
	@Override
	public boolean start(Handler handler, Bundle lastBundle){
		if(!super.start(handler, lastBundle)){
			return false;
		}
		
		// Unlike the activity launcher, there is no launch-intent fallback, so a class name is
		// required.
		if((mPackageName == null) || (mClassName == null)){
			onError(null);
		}else{
			Intent intent = new Intent();
			// The previous action's bundle is ignored; only the fixed bundle is attached.
			if(mIntentBundle != null)
				intent.putExtras(mIntentBundle);
			intent.setClassName(mPackageName, mClassName);
			mContext.startService(intent);
			onComplete(null);
		}
		return true;
	}
}
