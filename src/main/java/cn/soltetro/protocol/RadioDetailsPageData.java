/*
 * Turns a radio-page JSON object into one RadioData plus a program list, then orders that list so
 * the program airing now comes first. parse fills both fields from the same object and ends by
 * calling SortProgramList, whose result getCurProgram reads as the head of the list.
 */
package cn.soltetro.protocol;

import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电台页面数据
 */
public class RadioDetailsPageData implements Serializable {
	private static final long serialVersionUID = 1L;
	public RadioData radio = new RadioData();
	public ArrayList<ProgramData> program = new ArrayList<ProgramData>();
	
	/**
	 * 解析电台页面JSON到数据对象
	 * @param jo
	 */
	public void parse(JSONObject jo) {
		// A null object skips parsing but still logs. Programs are appended to the existing list,
		// so calling parse twice keeps the first call's entries too.
		if (jo != null) {
			radio.parse(jo);
			try {
				JSONArray jsonArray = JsonUtils.getJSONArray(jo, "program");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++){
						ProgramData item = new ProgramData();
						program.add(item);
						item.parse((JSONObject) jsonArray.get(i));
					}
				}
				
				//排序
				SortProgramList(program);
			} catch (JSONException e) {
				LogUtils.PST(e);
			}
		}
		
		printMe();
	}
	
	/**
	 * 得到当前正在播出的节目，用于节目列表
	 * @return
	 */
	public ProgramData getCurProgram() {
		if (program.size() > 0) {
			return program.get(0);
		}
		return null;
	}
	
	/**
	 * 将节目列表按照开始时间排序
	 * @param program
	 */
	public static void SortProgramList(ArrayList<ProgramData> program) {
		//按照开始时间排序
		Collections.sort(program, new Comparator<ProgramData>() {

			@Override
			public int compare(ProgramData u1, ProgramData u2) {
				// start_time strings are compared as text, which orders zero-padded "HH:mm" values
				// by time.
				return u1.start_time.compareTo(u2.start_time);
			}
		});
		
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		Date currentTime = new Date(System.currentTimeMillis());
		format.format(currentTime);
		String curTime = format.format(currentTime);
		// Programs whose end time is not after the current "HH:mm" are rotated to the tail, at
		// most size minus one times. For example, starts 06:00, 08:00 and 10:00 ending 08:00,
		// 10:00 and 12:00 at 09:30: the 06:00 program moves to the end and the 08:00 one heads the
		// list.
		for (int i = 0; i < program.size() - 1; i++) {
			if (program.get(0).end_time.compareTo(curTime) <= 0) {
				//如果电台结束时间已经过了当前时间，则将该电台移到列表尾
				ProgramData d = program.get(0);
				program.remove(0);
				program.add(d);
			} else {
				break;
			}
		}
	}
	
	private void printMe() {
		LogUtils.DebugLog("printMe " + getClass().getName());
	}
}
