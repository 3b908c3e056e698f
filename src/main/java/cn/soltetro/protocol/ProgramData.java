/*
 * Holds one broadcast program: its times, weekly play slots, DJs, station and audio list, all
 * parsed from one JSON object. parse also rewrites introduction by appending the schedule that
 * getAllProgram renders from the slots. getNextProgramPlayTimeData searches those slots by
 * weekday, starting from now. isCurProgram checks the clock against the program's own start and
 * end times.
 */
package cn.soltetro.protocol;

import android.content.Context;
import android.text.TextUtils;

import cn.soltetro.lib.SolteTroApplication;
import cn.soltetro.utils.CommUtils;
import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramData extends GeneralBaseData {

	private static final long serialVersionUID = 2L;
	
	public String start_time = "";
	public String end_time = "";
	
	public String played_time = "";
	public String comment_count = "";
	
	/**
	 * The week of each slot is matched against Calendar.DAY_OF_WEEK minus one, so 0 is Sunday.
	 */
	public ArrayList<ProgramPlayTimeData> play_time = new ArrayList<ProgramPlayTimeData>();
	public ArrayList<DjData> dj = new ArrayList<DjData>();
	public AodListData aodListData = new AodListData();
	public RadioData radio = new RadioData();
	
	@Override
	public void parse(JSONObject jo)
	{
		if(jo != null)
		{
			super.parse(jo);
			
			// Replaces whatever getType derived from the JSON "type" field, so a parsed program
			// always reports TYPE_PROGRAM_INFO.
			type = GeneralBaseData.TYPE_PROGRAM_INFO;
			
			start_time = JsonUtils.getString(jo, "start_time");
			end_time = JsonUtils.getString(jo, "end_time");
			comment_count = JsonUtils.getString(jo, "comment_count");
			radio.parse(JsonUtils.getJSONObject(jo, "radio"));
			
			try {
				JSONArray jsonArray = JsonUtils.getJSONArray(jo, "play_time");
				if(jsonArray != null && jsonArray.length() > 0)
				{
					for (int i = 0; i < jsonArray.length(); i++) {
						ProgramPlayTimeData item = new ProgramPlayTimeData();
						// The item is added before its element is read. If reading index i throws,
						// an empty slot stays in the list and the remaining elements are skipped.
						play_time.add(item);
						item.parse((JSONObject)jsonArray.get(i));
					}
				}
			} catch (JSONException e) {}
			
			try {
				JSONArray jsonArray = JsonUtils.getJSONArray(jo, "dj");
				if(jsonArray != null && jsonArray.length() > 0)
				{
					for (int i = 0; i < jsonArray.length(); i++) {
						DjData item = new DjData();
						dj.add(item);
						item.parse((JSONObject)jsonArray.get(i));
					}
				}
			} catch (JSONException e) {}
			
			aodListData.parse(jo);
			
			// introduction becomes eight spaces, then its previous text, then a label, then the
			// schedule lines when any slot renders. Each schedule line ends in a newline.
			StringBuffer sb = new StringBuffer();
			sb.append("        ");
			sb.append(introduction);
			sb.append("\n播出时段");
			String str = getAllProgram();
			if(!TextUtils.isEmpty(str))
			{
				sb.append("\n");
				sb.append(str);
			}
			
			introduction = sb.toString();
		}
		
		printMe();
	}

	public String getAllProgram()
	{
		StringBuffer sb = new StringBuffer();
		Context c = SolteTroApplication.mContext;
		String[] week = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
		if(c != null)
		{
			week[0] = "周日";
			week[1] = "周一";
			week[2] = "周二";
			week[3] = "周三";
			week[4] = "周四";
			week[5] = "周五";
			week[6] = "周六";
		}
		
		for (int i = 0; i < play_time.size(); i++) {
			ProgramPlayTimeData d = play_time.get(i);
			// Slots whose week is 7 or more are left out of the text.
			if(d.week < week.length)
			{
				sb.append(week[d.week]);
				sb.append(" ");
				sb.append(d.start_time);
				sb.append("-");
				sb.append(d.end_time);
				sb.append("\n");
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * First looks at today's first-listed slot: if it starts later than now, it is returned;
	 * otherwise the search moves to tomorrow. The loop then tries eight indices modulo 7, so it
	 * comes back round to today and can return a slot that has already started. Example: Wednesday
	 * (index 3) at 10:30, with a 09:00 slot at week 3. Since 630 ≥ 540, index becomes 4 and
	 * Thursday is tried first. If no day has a slot, a new slot holding the program's own times is
	 * returned, so the result is never null.
	 */
	public ProgramPlayTimeData getNextProgramPlayTimeData()
	{
		ProgramPlayTimeData data = null;
		
		Calendar c = Calendar.getInstance();
		
		int index = c.get(Calendar.DAY_OF_WEEK);
		index--;
		
		ProgramPlayTimeData d = checkProgram(index, play_time);
		if(d != null)
		{
			int h1 = c.get(Calendar.HOUR_OF_DAY);
			int m1 = c.get(Calendar.MINUTE);
			
			String [] v = d.start_time.split(":");
			if(v.length == 2)
			{
				int h2 = CommUtils.convert2int(v[0]);
				int m2 = CommUtils.convert2int(v[1]);
				
				if(h1 * 60 + m1 < h2 * 60 + m2)
				{
					return d;
				}
				
				index ++;
			}
		}
		
		for (int i = index; i <= index + 7; i++) {
			int week = i % 7;
			data = checkProgram(week, play_time);
			if(data != null)
			{
				return data;
			}
		}
		
		if(data == null)
		{
			data = new ProgramPlayTimeData();
			data.start_time = start_time;
			data.end_time = end_time;
		}
		return data;
	}
	
	/**
	 * Returns the first slot with the given week, so a second slot on the same day is never
	 * chosen.
	 */
	private ProgramPlayTimeData checkProgram(int weekIndex, ArrayList<ProgramPlayTimeData> list)
	{
		for (int i = 0; i < list.size(); i++) {
			if(list.get(i).week == weekIndex)
			{
				return list.get(i);
			}
		}
		
		return null;
	}
	
	private String getTimestamp()
	{
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		Date date = new Date();
		
		return df.format(date);
	}
	
	/**
	 * Compares "HH:mm" strings lexicographically, which follows time order only for zero-padded
	 * values such as getTimestamp gives. The range includes start and excludes end, so equal start
	 * and end times match no time.
	 */
	public boolean isCurProgram()
	{
		boolean ret = false;
		String end = end_time;
		String curTime = getTimestamp();
		
		// The slot crosses midnight, so end is moved 24 hours on, and so is a time after midnight.
		// For 23:00-01:00, end becomes "25:00"; 23:30 matches, and 00:30 as "24:30".
		if(end_time.compareTo(start_time) < 0)
		{
			String [] v = end.split(":");
			if(v.length == 2)
			{
				int h = CommUtils.convert2int(v[0]);
				h += 24;
				
				end = Integer.toString(h) + ":" + v[1];
			}
			if(curTime.compareTo(start_time) < 0)
			{
				curTime = (CommUtils.convert2int(curTime.substring(0, 2)) + 24) + curTime.substring(2);
			}
			
		}
		
		if(curTime.compareTo(start_time) >= 0 
				&& curTime.compareTo(end) < 0)
		{
			ret = true;
		}
		
		return ret;
	}
	
	private void printMe()
	{
		LogUtils.DebugLog("printMe " + getClass().getName()); 
		LogUtils.DebugLog("printMe type: " + type); 
		LogUtils.DebugLog("printMe start_time: " + start_time); 
		LogUtils.DebugLog("printMe end_time: " + end_time); 
	}

	@Override
	public String getKey() {
		return null;
	}
}
