/*
 * Keeps one app-wide progress dialog in static fields. initInstance creates it on first use,
 * showDialog adds the inflated progress view and shows it so it cannot be cancelled, and
 * destroyInstance dismisses it and clears the static references. initInstance must run before
 * showDialog, because showDialog uses the instance without a null check. Fragments can be
 * registered as responders, and hasNoResponders reports when none remain.
 */
package com.taldavo.android.member.util;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldavo.android.member.R;

import java.util.HashSet;
import java.util.Set;

public class CustomIndeterminate extends Dialog {
	
	private static final String LOG_TAG = CustomIndeterminate.class.getName();
	
	/**
	 * Holds the Context from the first initInstance call. Later calls with another context reuse
	 * this dialog until destroyInstance clears it.
	 */
	private static CustomIndeterminate instance = null;
	
	/**
	 * Static, so each new instance replaces it with a freshly inflated view.
	 */
	private static View progressView = null;
	
	/**
	 * Kept in a HashSet, so registering the same fragment twice adds it once, and one unregister
	 * removes it.
	 */
	private final Set<Fragment> responders = new HashSet<Fragment>();

	public CustomIndeterminate(Context context) {
		super(context, R.style.IndeterminateProgress);
		LogUtil.d(LOG_TAG, "creating and setting progress view");
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressView = inflater.inflate(R.layout.indeterminate_progress_layout, null);
	}
	
	public static void initInstance(Context context){
		LogUtil.d(LOG_TAG, "initInstance called");
		if(instance == null){
			instance = new CustomIndeterminate(context);
		}
	}

	/**
	 * The fragment is registered even when the dialog already existed, so each caller adds itself
	 * to the shared set.
	 */
	public static void initInstance(Context context, Fragment fragment){
		LogUtil.d(LOG_TAG, "initInstance called with fragment");
		if(instance == null){
			instance = new CustomIndeterminate(context);
		}
		instance.registerResponder(fragment);
	}

	public static CustomIndeterminate getInstance(){
		return instance;
	}
	
	public static void destroyInstance(String caller){
		LogUtil.d(LOG_TAG, "destroy instance called from " + caller);
		if(instance != null){
			LogUtil.d(LOG_TAG, "destroying instance");
		    if (instance.isShowing()) {
		    	// Any exception from dismiss is swallowed, so the static references below are
		    	// always cleared.
		    	try{
		    		instance.dismiss();
		    	} catch (Exception e){
		    		
		    	}
		    }
		    progressView = null;
			instance = null;
		}
	}
	
	public static void showDialog(){
		LogUtil.d(LOG_TAG, "showDialog Called");
		// The view is added only when the dialog is not showing; a second call while it is visible
		// just logs.
		if(!instance.isShowing()){
			LogUtil.d(LOG_TAG, "showing instance");
			instance.setCancelable(false);
			instance.addContentView(progressView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			instance.show();
		} else{
			LogUtil.d(LOG_TAG, "dialog is already showing");
		}
	}
	
	public boolean hasNoResponders() {
		return responders.isEmpty();
	}
	
	public void registerResponder(final Fragment fragment) {
		LogUtil.d(LOG_TAG, "registerResponder called for " + fragment.getTag());
		responders.add(fragment);
	}
	
	public void unregisterResponder(final Fragment fragment) {
		LogUtil.d(LOG_TAG, "unregisterResponder called for " + fragment.getTag());
		responders.remove(fragment);
	}

}
