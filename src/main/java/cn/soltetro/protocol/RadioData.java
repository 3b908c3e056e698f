/*
 * Holds one radio station: play URL, bit rate, FM frequency, an enable flag, alternate play URLs
 * from "play_list" and the station's programs from "program". Two stations are equal when both url
 * and id match.
 */
package cn.soltetro.protocol;

import android.text.TextUtils;

import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioData extends GeneralBaseData {

	private static final long serialVersionUID = 2L;
	
	public String code_rate = "";
	public String fm_frequency = "";
	public boolean enable = true;
	
	public ArrayList<PlayUrlData> playUrlList = new ArrayList<PlayUrlData>();
	public ArrayList<ProgramData> programList = new ArrayList<ProgramData>();
	
	public String endtime = "";
	public String starttime = "";
	public String djnames = "";
	
	public String progr_name = "";
	
	@Override
	public void parse(JSONObject jo)
	{
		if(jo != null)
		{
			super.parse(jo);
			
			logo = JsonUtils.getString(jo, "logo");
			
			// Replaces the code getType derived with the radio code. url is then overwritten from
			// "play_url".
			type = GeneralBaseData.TYPE_RADIO_INFO;
			url = JsonUtils.getString(jo, "play_url");
			code_rate = JsonUtils.getString(jo, "code_rate");
			fm_frequency = JsonUtils.getString(jo, "fm_frequency");
			String enableString = JsonUtils.getString(jo, "enable");
			// A missing or empty value keeps true. Only "false", in any letter case, clears it, so
			// "0" or "no" leave the station enabled.
			if(!TextUtils.isEmpty(enableString) && enableString.equalsIgnoreCase("false"))
			{
				enable = false;
			}
			
			
			try {
				JSONArray jsonArray = JsonUtils.getJSONArray(jo, "play_list");
				if(jsonArray != null && jsonArray.length() > 0)
				{
					for (int i = 0; i < jsonArray.length(); i++) {
						PlayUrlData item = new PlayUrlData();
						item.parse((JSONObject)jsonArray.get(i));
						playUrlList.add(item);
					}
				}
			} catch (JSONException e) {
				LogUtils.PST(e);
			}
			
			try {
				JSONArray jsonArray = JsonUtils.getJSONArray(jo, "program");
				if(jsonArray != null && jsonArray.length() > 0)
				{
					for (int i = 0; i < jsonArray.length(); i++) {
						ProgramData item = new ProgramData();
						// Each program also parses its own nested "radio" object into a separate
						// RadioData.
						item.parse((JSONObject)jsonArray.get(i));
						programList.add(item);
					}
				}
			} catch (JSONException e) {
				LogUtils.PST(e);
			}
		}
		
		printMe();
	}
	
	/**
	 * Compares directly instead of going through isSameData. A non-RadioData argument, null
	 * included, gives false; otherwise both url and id must be equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean ret = false;
		
		if(o instanceof RadioData)
		{
			RadioData d = (RadioData)o;
			ret = (url.equals(d.url) && id.equals(d.id));
		}
		
		LogUtils.DebugLog(getClass().getName() + ".equals() " + ret); 
		return ret;
	}

	private void printMe()
	{
		LogUtils.DebugLog("printMe " + getClass().getName()); 
		LogUtils.DebugLog("printMe play_url: " + url); 
		LogUtils.DebugLog("printMe code_rate: " + code_rate); 
		LogUtils.DebugLog("printMe fm_frequency: " + fm_frequency); 
		LogUtils.DebugLog("printMe enable: " + enable); 
	}

	@Override
	public String getKey() {
		return null;
	}
}
