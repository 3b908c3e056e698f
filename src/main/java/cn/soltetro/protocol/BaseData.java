/*
 * Holds the common id, name, url, intro and introduction fields, each read from the JSON key of
 * the same name. isAvailable reports whether a url is present.
 */
package cn.soltetro.protocol;

import android.text.TextUtils;

import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class BaseData implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String id = "";
	public String name = "";
	public String url = "";
	public String intro =  "";
	
	public String introduction = "";

	public void parse(JSONObject jo){
		// With null input the fields keep their empty defaults.
		if(jo != null){
			id = JsonUtils.getString(jo, "id");
			name = JsonUtils.getString(jo, "name");
			url = JsonUtils.getString(jo, "url");
			intro = JsonUtils.getString(jo, "intro");
			introduction = JsonUtils.getString(jo, "introduction");
		}
		printMe();
	}
	/**
	 * Private, so a subclass printMe of the same name does not replace this log output.
	 */
	private void printMe(){
		LogUtils.DebugLog("printMe " + getClass().getName());
		LogUtils.DebugLog("printMe id: " + id);
		LogUtils.DebugLog("printMe name: " + name);
		LogUtils.DebugLog("printMe url: " + url);
		LogUtils.DebugLog("printMe intro: " + intro);
		LogUtils.DebugLog("printMe introduction: " + introduction);
	}
	

	public boolean isAvailable() {
		// Only url matters; a record with a name but no url counts as unavailable.
		if (!TextUtils.isEmpty(url)) {
			return true;
		} else {
			return false;
		}
	}
}
