/*
 * Holds one weekly play slot of a program. parse reads only the week index and the start and end
 * times; dj and radio keep their initial values.
 */
package cn.soltetro.protocol;

import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class ProgramPlayTimeData implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * ProgramData compares this with Calendar.DAY_OF_WEEK minus one, so 0 is Sunday. It splits
	 * start_time on ":" and uses it only when exactly two parts result.
	 */
	public int        week = 0; 
	public String     start_time = ""; 
	public String     end_time = "";
	
	public ArrayList<BaseData> dj = new ArrayList<BaseData>();			// 主持人列表
	public RadioData   radio = new RadioData();
	
	public void parse(JSONObject jo)
	{
		if(jo != null)
		{
			week = JsonUtils.getInt(jo, "week");
			
			start_time = JsonUtils.getString(jo, "start_time");
			end_time = JsonUtils.getString(jo, "end_time");
		}
		
		printMe();
	}
	
	private void printMe()
	{
		LogUtils.DebugLog("printMe " + getClass().getName()); 
		LogUtils.DebugLog("printMe week: " + week); 
		LogUtils.DebugLog("printMe start_time: " + start_time); 
		LogUtils.DebugLog("printMe end_time: " + end_time); 
	}
}
