/*
 * Parses one audio item. The inherited url is replaced with "play_url", metadata strings are read
 * as-is, comment_count is defaulted to "0", and download_point is converted to an int with a
 * default. Entries of "play_list" are appended to playUrlList. equals, getKey and isLocalFile all
 * rest on url and id, so those two fields identify an item.
 */
package cn.soltetro.protocol;

import android.text.TextUtils;

import cn.soltetro.utils.CommUtils;
import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//独播
public class AodData extends GeneralBaseData{

	private static final long serialVersionUID = 1L;
	
	public String download_url = "";//下载地址
	public String duration = "";
	public String played_time = "";
	public String code_rate = "";
	public String size = "";
	public String listened_count = "";
	public String comment_count = "0";

	public String comment_list = "";

	/**
	 * Default used both before parse and whenever the JSON value is missing or empty.
	 */
	public int download_point = 99999;
	
	
	/**
	 * Appended to, never cleared, so parsing the same object twice duplicates its entries.
	 */
	public ArrayList<PlayUrlData> playUrlList = new ArrayList<PlayUrlData>();

	public void parse(JSONObject jo){
		if(jo != null){
			super.parse(jo);
			type = TYPE_AOD_INFO;
			// Read after super.parse, so play_url replaces any url the parent parse stored.
			url = JsonUtils.getString(jo, "play_url");
			download_url = JsonUtils.getString(jo, "download_url");
			duration = JsonUtils.getString(jo, "duration");
			played_time = JsonUtils.getString(jo, "played_time");
			code_rate = JsonUtils.getString(jo, "code_rate");
			size = JsonUtils.getString(jo, "size");
			listened_count = JsonUtils.getString(jo, "listened_count");
			
			comment_list = JsonUtils.getString(jo, "comment_list");
			
			comment_count = JsonUtils.getString(jo, "comment_count");
			// An empty count is normalised to "0" so display code always has a number string.
			if(TextUtils.isEmpty(comment_count)){
				comment_count = "0";
			}
			String point = JsonUtils.getString(jo, "download_point");
			if(!TextUtils.isEmpty(point)){
				// Converted through CommUtils.convert2int; an empty value falls back to the same
				// default as the field.
				download_point = CommUtils.convert2int(point);
			}else{
				download_point = 99999;
			}
			
			try {
				// A JSONException stops the loop, keeping the entries already added.
				JSONArray jsonArray = JsonUtils.getJSONArray(jo, "play_list");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						PlayUrlData item = new PlayUrlData();
						item.parse((JSONObject) jsonArray.get(i));
						playUrlList.add(item);
					}
				}
			} catch (JSONException e) {
				LogUtils.PST(e);
			}
		}
		printMe();
	}
	public boolean equals(Object o){
		boolean ret = false;
		if(o instanceof AodData){
			AodData d = (AodData)o;
			// Two items are equal only when both url and id match; for example the same id with a
			// local path and a remote url are unequal.
			ret = url.equals(d.url) && id.equals(d.id);
		}
		LogUtils.DebugLog(getClass().getName() + ".equals() " + ret);
		return ret;
	}
	public void printMe(){
		LogUtils.DebugLog("printMe " + getClass().getName());
		LogUtils.DebugLog("printMe play_url: " + url);
		LogUtils.DebugLog("printMe download_url: " + download_url);
		LogUtils.DebugLog("printMe duration: " + duration);
		LogUtils.DebugLog("printMe played_time: " + played_time);
		LogUtils.DebugLog("printMe code_rate: " + code_rate);
		LogUtils.DebugLog("printMe size: " + size);
		LogUtils.DebugLog("printMe listened_count: " + listened_count);
		LogUtils.DebugLog("printMe comment_list: " + comment_list);
		LogUtils.DebugLog("printMe download_point: " + download_point);
	}
	public boolean isLocalFile(){
		// True for anything CommUtils.isHttpAddress rejects, such as the file paths set by
		// AodListData.convertListData.
		return !CommUtils.isHttpAddress(this.url);
	}
	public String getKey(){
		// For example id "12" and url "a.mp3" give "aod_12_a.mp3".
		return "aod_" +id + "_" + url;
	}
}
