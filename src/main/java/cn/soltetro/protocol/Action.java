/*
 * Turns one JSON action description into an event trigger plus a typed data payload, then replays
 * that payload when the matching UI event fires. parse reads "event", and unless it is "nothing",
 * reads "do", which both names the kind of action and is the key of the nested object holding its
 * data. getActionDo maps that string to an int code. For detail and play kinds, a matching
 * GeneralBaseData subclass is built, parsed and given a type. onClick, onLoad and onLongClick
 * forward to iData only when event matches, so parse must run first. The static helpers run a
 * whole list of actions in order.
 */
package cn.soltetro.protocol;

import android.content.Context;
import android.text.TextUtils;

import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 可以有多个action
 */
public class Action implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public static final String EVENT_NOTHING = "nothing";
	public static final String EVENT_CLICK = "click";
	public static final String EVENT_LONG_CLICK = "long_click";
	public static final String EVENT_LOAD = "load";
	
	/**
	 * Compared only against EVENT_CLICK, EVENT_LOAD and EVENT_LONG_CLICK by the handlers, so any
	 * other value makes every handler do nothing.
	 */
	public String event = "";//触发条件
	/**
	 * Set only by parse through getActionDo; it stays I_DO_UNKNOW until a "do" value is read.
	 */
	public int _do = I_DO_UNKNOW;//i_广播类型
	
	/**
	 * Each int code pairs with the DO_ string of the same suffix; getActionDo is the only place
	 * that links the two sets.
	 */
	public static final int I_DO_UNKNOW = 0;
	public static final int I_DO_GENERAL_LIST = 1;//通用列表【节目列表、电台列表、合辑节目列表】
	public static final int I_DO_RADIO_DETAILS = 2;//电台详情 
	public static final int I_DO_PROGRAM_DETAILS = 3;//节目详情 
	public static final int I_DO_DJ_DETAILS = 4;//DJ详情
	public static final int I_DO_AOD_DETAILS = 5;//独播详情
	public static final int I_DO_ALBUM_DETAILS = 6;//合辑详情
	public static final int I_DO_CHAPTER_DETAILS = 7;//合辑节目详情
	public static final int I_DO_CHAPTER_PLAY = 8;//合辑节目播放 
	public static final int I_DO_RADIO_PLAY = 9;//点击电台后播放
	public static final int I_DO_AOD_PLAY = 10;//点击独播后播放
	public static final int I_DO_ALBUM_PLAY = 11;//专辑播放
	public static final int I_DO_OUT_LINK = 12;//外链
	public static final int I_DO_IN_LINK = 13;//内链【点击列表页中的Banner，跳转到广播详情页】
	public static final int I_DO_HIDE_LINK = 14;//广播Id链【启动页时，带内链的广播Id，系统优先播放这个内链广播】 
	public static final int I_DO_AUTO_APK_DOWNLOAD = 15;//安装广播里的软件
	public static final int I_DO_MANUAL_APK_DOWNLOAD = 16;//安装广播里的软件
	
	/**
	 * Each of these strings is both a legal value of the "do" field and the key parse looks up for
	 * the nested payload object.
	 */
	public static final String DO_GENERAL_LIST = "general_list";//通用列表【节目列表、电台列表、合辑节目列表】
	public static final String DO_RADIO_DETAILS = "radio_details";//电台详情 
	public static final String DO_PROGRAM_DETAILS = "program_details";//节目详情 
	public static final String DO_DJ_DETAILS = "dj_details";//DJ详情
	public static final String DO_AOD_DETAILS = "aod_details";//独播详情
	public static final String DO_ALBUM_DETAILS = "album_details";//合辑详情
	public static final String DO_CHAPTER_DETAILS = "chapter_details";//合辑节目详情
	public static final String DO_CHAPTER_PLAY = "chapter_play";//合辑节目播放 
	public static final String DO_RADIO_PLAY = "radio_play";//点击电台后播放
	public static final String DO_AOD_PLAY = "aod_play";//点击独播后播放
	public static final String DO_ALBUM_PLAY = "album_play";//专辑播放
	public static final String DO_OUT_LINK = "out_link";//外链
	public static final String DO_IN_LINK = "in_link";//内链【点击列表页中的Banner，跳转到广播详情页】
	public static final String DO_HIDE_LINK = "hide_link";//广播Id链【启动页时，带内链的广播Id，系统优先播放这个内链广播】 
	public static final String DO_AUTO_APK_DOWNLOAD = "auto_apk_download";//安装广播里的软件
	public static final String DO_MANUAL_APK_DOWNLOAD = "manual_apk_download";//安装广播里的软件
	
	/**
	 * Payload built by parse for the detail and play kinds; all handlers check it for null before
	 * use.
	 */
	public GeneralBaseData  iData = null;

	/**
	 * data click时使用
	 * @param context
	 */
	public void onClick(Context context){
		// With a load event, only TYPE_AUTO_APK_DOWNLOAD data responds here, so actionOnClick can
		// also fire such data.
		LogUtils.DebugLog("Action.onClick do: " + _do);
		// Checked first because the load branch below reads iData.type.
		if(iData == null){
			return;
		}
		if(event.equals(EVENT_CLICK)){
			iData.onClick(context);		
		}else if(event.equals(EVENT_LOAD) && iData.type == GeneralBaseData.TYPE_AUTO_APK_DOWNLOAD){//load事件下，type为15的数据也按点击处理
			iData.onClick(context);
		}
	}
	/**
	 * data load时使用 
	 * @param context
	 */
	public void onLoad(Context context){
		// Only load-triggered actions respond here, which is what actionOnLoad relies on.
		LogUtils.DebugLog("Action.onLoad do: " + _do);
		if(event.equals(EVENT_LOAD) && iData != null){
			iData.onLoad(context);			
		}
	}
	
	/**
	 * data long click时使用
	 * @param context
	 */
	public void onLongClick(Context context){
		LogUtils.DebugLog("Action.onLongClick do: " + _do);
		// A long-click action calls the same iData.onClick as a click action, so both run
		// identical data behaviour.
		if(event.equals(EVENT_LONG_CLICK) && iData != null){
			iData.onClick(context);			
		}
	}
	
	/**
	 * For example {"event":"click","do":"radio_details","radio_details":{...}} gives _do 2, a
	 * RadioData parsed from the nested object, type TYPE_RADIO_INFO, and details_url copied from
	 * its url.
	 */
	public void parse(JSONObject jo){
		if(jo != null){
			event = JsonUtils.getString(jo, "event");
			// An event of "nothing" skips reading "do", so _do and iData keep their earlier
			// values.
			if(!event.equals(EVENT_NOTHING)){
				String s = JsonUtils.getString(jo, "do");
				LogUtils.DebugLog("Action do: " + s);
				if(!TextUtils.isEmpty(s)){
					// The "do" string doubles as the key of the payload object; the data classes
					// shown here skip field reading when handed null.
					JSONObject obj = JsonUtils.getJSONObject(jo, s);
					_do = getActionDo(s);
					switch (_do) {
					case I_DO_UNKNOW:
						// An unrecognised "do" clears any payload from an earlier parse.
						iData = null;
						break;
					// This kind and the ones after the play cases only record _do; iData keeps
					// whatever it held.
					case I_DO_GENERAL_LIST:
						break;
					case I_DO_RADIO_DETAILS:
						RadioData radio = new RadioData();
						radio.parse(obj);
						iData = radio;
						// Set after parse because each subclass parse writes its own default type;
						// this value decides what iData.onClick does.
						iData.type = GeneralBaseData.TYPE_RADIO_INFO;//举例：当用户点击RadioData后，触发的事件类型
						//详情页地址与url相同
						iData.details_url = iData.url;
						break;
					case I_DO_PROGRAM_DETAILS:
						ProgramData program = new ProgramData();
						program.parse(obj);
						iData = program;
						iData.type = GeneralBaseData.TYPE_PROGRAM_INFO;
						iData.details_url = iData.url;
						break;
					case I_DO_DJ_DETAILS:
						DjData dj = new DjData();
						dj.parse(obj);
						iData = dj;
						iData.type = GeneralBaseData.TYPE_DJ_INFO;
						iData.details_url = iData.url;
						break;
					case I_DO_AOD_DETAILS:
						AodData aod = new AodData();
						aod.parse(obj);
						iData = aod;
						iData.type = GeneralBaseData.TYPE_AOD_INFO;
						iData.details_url = iData.url;
						break;
					case I_DO_ALBUM_DETAILS:
						AlbumData album = new AlbumData();
						album.parse(obj);
						iData = album;
						iData.type = GeneralBaseData.TYPE_ALBUM_INFO;
						iData.details_url = iData.url;
						break;
					case I_DO_CHAPTER_DETAILS:
						ChaptersData chapter = new ChaptersData();
						chapter.parse(obj);
						iData = chapter;
						iData.type = GeneralBaseData.TYPE_CHAPTER_DETAILS;
						iData.details_url = iData.url;
						break;
					case I_DO_CHAPTER_PLAY:
						ChaptersData chapter1 = new ChaptersData();
						chapter1.parse(obj);
						iData = chapter1;
						// Play kinds set only the type; details_url is not copied from url as in
						// the detail kinds.
						iData.type = GeneralBaseData.TYPE_CHAPTER_PLAY;
						break;
					case I_DO_RADIO_PLAY:
						RadioData radio1 = new RadioData();
						radio1.parse(obj);
						iData = radio1;
						iData.type = GeneralBaseData.TYPE_RADIO_PLAY;
						break;
					case I_DO_AOD_PLAY:
						AodData aod1 = new AodData();
						aod1.parse(obj);
						iData = aod1;
						iData.type = GeneralBaseData.TYPE_AOD_PLAY;
						break;
					case I_DO_ALBUM_PLAY:
						break;
					case I_DO_OUT_LINK:
						break;
					case I_DO_IN_LINK:
						break;
					case I_DO_HIDE_LINK:
						break;
					case I_DO_AUTO_APK_DOWNLOAD:
						break;
					case I_DO_MANUAL_APK_DOWNLOAD:
						break;
					default:
						break;
					}
				}
			}
		}
		// Logs even when jo is null, which leaves every field as it was.
		printMe();
	}
	
	private int getActionDo(String s){
		// Starts at 0, which equals I_DO_UNKNOW, so any string matching no DO_ constant exactly
		// (case included) maps to unknown and is logged.
		int r = 0;
		if(s.equals(DO_GENERAL_LIST)){//通用列表【节目列表、电台列表、合辑节目列表】
			r = I_DO_GENERAL_LIST;
		}else if(s.equals(DO_RADIO_DETAILS)){//电台详情 
			r = I_DO_RADIO_DETAILS;
		}else if(s.equals(DO_PROGRAM_DETAILS)){//节目详情 
			r = I_DO_PROGRAM_DETAILS;
		}else if(s.equals(DO_DJ_DETAILS)){//DJ详情
			r = I_DO_DJ_DETAILS;
		}else if(s.equals(DO_AOD_DETAILS)){//独播详情
			r = I_DO_AOD_DETAILS;
		}else if(s.equals(DO_ALBUM_DETAILS)){//合辑详情
			r = I_DO_ALBUM_DETAILS;
		}else if(s.equals(DO_CHAPTER_DETAILS)){//合辑节目详情
			r = I_DO_CHAPTER_DETAILS;
		}else if(s.equals(DO_CHAPTER_PLAY)){//合辑节目播放 
			r = I_DO_CHAPTER_PLAY;
		}else if(s.equals(DO_RADIO_PLAY)){//点击电台后播放
			r = I_DO_RADIO_PLAY;
		}else if(s.equals(DO_AOD_PLAY)){//点击独播后播放
			r = I_DO_AOD_PLAY;
		}else if(s.equals(DO_ALBUM_PLAY)){//专辑播放
			r = I_DO_ALBUM_PLAY;
		}else if(s.equals(DO_OUT_LINK)){//外链
			r = I_DO_OUT_LINK;
		}else if(s.equals(DO_IN_LINK)){//内链【点击列表页中的Banner，跳转到广播详情页】
			r = I_DO_IN_LINK;
		}else if(s.equals(DO_HIDE_LINK)){//广播Id链【启动页时，带内链的广播Id，系统优先播放这个内链广播】 
			r = I_DO_HIDE_LINK;
		}else if(s.equals(DO_AUTO_APK_DOWNLOAD)){//安装广播里的软件
			r = I_DO_AUTO_APK_DOWNLOAD;
		}else if(s.equals(DO_MANUAL_APK_DOWNLOAD)){
			r = I_DO_MANUAL_APK_DOWNLOAD;
		}else{
			LogUtils.DebugLog("getActionDo do: " + s + " is not supported.");
		}
		return r;
	}
	public static void actionOnClick(ArrayList<Action> actionList, Context context){
		// A null list or null context skips every action; otherwise each action decides by its own
		// event whether to respond.
		if(actionList != null && context != null ){
			LogUtils.DebugLog("Action.actionOnClick size: " + actionList.size());
			for(int i = 0; i < actionList.size(); i++){
				actionList.get(i).onClick(context);
			}
		}
	}
	public static void actionOnLoad(ArrayList<Action> actionList, Context context){
		// Same guard as actionOnClick; only actions whose event is load forward to their data.
		if(actionList != null && context != null ){
			LogUtils.DebugLog("Action.actionOnLoad size: " + actionList.size());
			for(int i = 0; i < actionList.size(); i++){
				actionList.get(i).onLoad(context);
			}
		}
	}
	private void printMe(){
		// Debug log of the parsed trigger and action code.
		LogUtils.DebugLog("printMe " + getClass().getName());
		LogUtils.DebugLog("Action printMe event: " + event);
		LogUtils.DebugLog("Action printMe _do: " + _do);
	}
}
