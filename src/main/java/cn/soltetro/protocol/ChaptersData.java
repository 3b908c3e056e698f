/*
 * Parses one chapter of an album, much like AodData. The inherited url is replaced with
 * "play_url", comment_count is defaulted to "0", and download_point is converted to an int.
 * "play_list" entries are appended to playUrlList. A nested "album" object fills album, whose id
 * forms part of getKey together with the chapter id.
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

//合辑节目
public class ChaptersData extends GeneralBaseData{

	private static final long serialVersionUID = 2L;
	
	public String duration = "";
	public String size = "";//大小
	public String download_url = "";//下载地址
	public String listened_count = "";
	public String comment_list = "";
	public String played_time = "";
	
	/**
	 * Default used before parse and whenever the JSON value is missing or empty.
	 */
	public int download_point = 99999;
	
	public String comment_count = "0";
	public AlbumData album = new AlbumData();//所属合辑
	
	/**
	 * Appended to, never cleared, so repeated parse calls accumulate entries.
	 */
	public ArrayList<PlayUrlData> playUrlList = new ArrayList<PlayUrlData>();

	public void parse(JSONObject jo){
		if(jo != null){
			super.parse(jo);
			type = TYPE_CHAPTER_DETAILS;
			
			duration = JsonUtils.getString(jo, "duration");
			size = JsonUtils.getString(jo, "size");
			// Read after super.parse, so play_url replaces any url the parent parse stored.
			url = JsonUtils.getString(jo, "play_url");
			download_url = JsonUtils.getString(jo, "download_url");
			listened_count = JsonUtils.getString(jo, "listened_count");
			comment_list = JsonUtils.getString(jo, "comment_list");
			played_time = JsonUtils.getString(jo, "played_time");
			// The nested album supplies album.id for getKey.
			album.parse(JsonUtils.getJSONObject(jo, "album"));
			
			comment_count = JsonUtils.getString(jo, "comment_count");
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
		if(o instanceof ChaptersData){
			ChaptersData d = (ChaptersData)o;
			// Equal only when both url and id match; a match or mismatch returns before the log
			// line.
			if(url.equals(d.url) && id.equals(d.id)){
				return true;
			}
			return false;
		}
		LogUtils.DebugLog(getClass().getName() + ".equals() " + ret);
		return ret;
	}
	
	public void printMe(){
		LogUtils.DebugLog("printMe " + getClass().getName());
		LogUtils.DebugLog("printMe duration: " + duration);
		LogUtils.DebugLog("printMe size: " + size);
		LogUtils.DebugLog("printMe play_url: " + url);
		LogUtils.DebugLog("printMe download_url: " + download_url);
		LogUtils.DebugLog("printMe listened_count: " + listened_count);
		LogUtils.DebugLog("printMe comment_list: " + comment_list);

	}
	@Override
	public String getKey() {

		// For example album id "7" and chapter id "3" give "album_7_chapter_3"; url plays no part,
		// unlike AodData.getKey.
		return "album_" + album.id + "_chapter_" + id;
	}
}
