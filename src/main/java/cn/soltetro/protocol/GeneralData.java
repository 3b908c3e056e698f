/*
 * Parses a media item: duration, size, and the play and download URLs as strings. Each object in
 * the "play_list" array becomes a PlayUrlData.
 */
package cn.soltetro.protocol;

import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralData extends BaseData {

	private static final long serialVersionUID = 1L;
	
	public String duration = "";
	public String size = "";
	public String play_url = "";
	public String download_url = "";
	public ArrayList<PlayUrlData> playUrlList = new ArrayList<PlayUrlData>();
	
	@Override
	public void parse(JSONObject jo)
	{
		if(jo != null)
		{
			super.parse(jo);
			
			duration = JsonUtils.getString(jo, "duration");
			size = JsonUtils.getString(jo, "size");
			play_url = JsonUtils.getString(jo, "play_url");
			download_url = JsonUtils.getString(jo, "download_url");
			
			try {
				JSONArray jsonArray = JsonUtils.getJSONArray(jo, "play_list");
				if(jsonArray != null && jsonArray.length() > 0)
				{
					// Each element is parsed before it is added, so an element whose read throws
					// is not kept. The JSONException ends the loop and leaves earlier entries in
					// place. Entries are appended, so parsing into the same object twice doubles
					// the list.
					for (int i = 0; i < jsonArray.length(); i++) {
						PlayUrlData item = new PlayUrlData();
						item.parse((JSONObject)jsonArray.get(i));
						playUrlList.add(item);
					}
				}
			} catch (JSONException e) {
				LogUtils.PST(e);
			}
		}
		
		printMe();
	}

	private void printMe()
	{
		LogUtils.DebugLog("printMe " + getClass().getName()); 
		LogUtils.DebugLog("printMe duration: " + duration); 
		LogUtils.DebugLog("printMe size: " + size); 
		LogUtils.DebugLog("printMe play_url: " + play_url); 
		LogUtils.DebugLog("printMe download_url: " + download_url); 
	}
}
