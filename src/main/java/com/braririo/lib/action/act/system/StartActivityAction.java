/*
 * Concrete activity launcher whose only change to the intent is adding an optional fixed bundle of
 * extras; the previous action's bundle is not used.
 */
package com.braririo.lib.action.act.system;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StartActivityAction extends AdvStartActivityAction{
	
	private Bundle mIntentBundle = null;
	
	public StartActivityAction(Context context, String packageName){
		super(context, packageName);
	}
	
	public StartActivityAction(Context context, String packageName, String className, Bundle intentBundle){
		super(context, packageName, className);
		mIntentBundle = intentBundle;
	}
	
	public StartActivityAction setIntentBundle(Bundle intentBundle){
		mIntentBundle = intentBundle;
		return this;
	}
	
	@Override
	public void setStartIntent(Intent intent, Bundle lastBundle) {
		// With no bundle set, the intent is started without extra data.
		if(mIntentBundle != null)
			intent.putExtras(mIntentBundle);
	}
}
