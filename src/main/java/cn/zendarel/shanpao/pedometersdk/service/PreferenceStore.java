package cn.zendarel.shanpao.pedometersdk.service;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private static PreferenceStore instance;
	private static String defaultName="default_shared_preference_name";
	
	private PreferenceStore(Context context,String name){
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public static PreferenceStore getInstance(Context context,String name){
		if(instance==null){
			if(name!=null && name.trim().length()>0){
				defaultName=name;
			}
			instance = new PreferenceStore(context,defaultName);
		}
		return instance;
	}
	
	public boolean saveFloat(String key,float value){
		editor.putFloat(key, value);
		return editor.commit();
	}
	
	public boolean saveInt(String key,int value){
		editor.putInt(key, value);
		return editor.commit();
	}
	
	public float getFloat(String key,float defValue){
		return prefs.getFloat(key, defValue);
	}
	
	public int getInt(String key,int defValue){
		return prefs.getInt(key, defValue);
	}

}
