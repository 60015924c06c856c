/*
 * Static helpers that show screen-centered toasts from either a string resource id or literal
 * text, and keep a float database version in private shared preferences. PhoneDetails reads that
 * stored version back into a device and app summary string.
 */
package com.dorravio.manpages;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.Toast;

public final class Utils {
	/**
	 * Resolves msg through the context's Resources, so it must be a valid string id or getString
	 * throws.
	 */
	public static void ToastShort(Context c,int msg){
		Resources res = c.getResources();
		Toast t=Toast.makeText(c, res.getString(msg), Toast.LENGTH_SHORT);
		// Centers the toast with zero offsets; every toast helper here does the same.
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	public static void ToastLong(Context c,int msg){
		Resources res = c.getResources();
		Toast t=Toast.makeText(c, res.getString(msg), Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	public static void ToastLong(Context c,String msg){
		Toast t=Toast.makeText(c, msg, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	public static void ToastShort(Context c,String msg){
		Toast t=Toast.makeText(c, msg, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	//Returns Database Version	
	public static float getDBVersion(Context c){
		SharedPreferences saved_values = c.getSharedPreferences("MyGamePreferences", Context.MODE_PRIVATE);
		// Yields 0 when no version has been saved yet.
		return saved_values.getFloat("database_version",0);
	}
	//Sets Database Version
	public static void setDBVersion(Context c,float v){
		SharedPreferences settings = c.getSharedPreferences("MyGamePreferences", Context.MODE_PRIVATE);
		// commit writes synchronously and blocks the calling thread until stored.
		settings.edit().putFloat("database_version", v).commit();
	}
	public static String PhoneDetails(Context ctx){
		Resources res = ctx.getResources();
		String PhoneModel = android.os.Build.MODEL; 
		String AndroidVersion = android.os.Build.VERSION.RELEASE; 
		// Produces two lines, the device model and OS release, then the app version and stored DB
		// version, which reads 0.0 before any setDBVersion call.
		return "Model: " + PhoneModel + " - Version: " + AndroidVersion + "\n" + "App version: " + res.getString(R.string.appversion) + " - DB Version: " + getDBVersion(ctx);
	}
	
}
