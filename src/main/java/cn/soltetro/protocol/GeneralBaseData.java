/*
 * Holds the fields shared by typed list items, and turns the JSON "type" and "show_type" strings
 * into the int codes below. parse runs BaseData's parse first, then these lookups and the plain
 * string fields. Subclasses call it and then overwrite type with their own code. Equality goes
 * through isSameData, which hands the comparison to the equals of a listed subclass, chosen by the
 * runtime class of the first argument.
 */
package cn.soltetro.protocol;

import android.content.Context;
import android.text.TextUtils;

import cn.soltetro.bean.RecordItemBean;
import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import org.json.JSONObject;

public abstract class GeneralBaseData extends BaseData {
	private static final long serialVersionUID = 1L;
	
    /**
     * getType never returns the codes from TYPE_CHAPTER_PLAY (8) to TYPE_MANUAL_APK_DOWNLOAD (16).
     * A type holds one of them only if it is set directly.
     */
    public static final int TYPE_UNKNOW = 0;
    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_RADIO_INFO = 2;
    public static final int TYPE_PROGRAM_INFO = 3;
    public static final int TYPE_DJ_INFO = 4;
    public static final int TYPE_AOD_INFO = 5;
    public static final int TYPE_ALBUM_INFO = 6;
    public static final int TYPE_CHAPTER_DETAILS = 7;
    public static final int TYPE_CHAPTER_PLAY = 8;
    public static final int TYPE_RADIO_PLAY = 9;
    public static final int TYPE_AOD_PLAY = 10;
    public static final int TYPE_ALBUM_PLAY = 11;
    public static final int TYPE_OUT_LINK = 12;
    public static final int TYPE_IN_LINK = 13;
    public static final int TYPE_HIDE_LINK = 14;
    public static final int TYPE_AUTO_APK_DOWNLOAD = 15;
    
    public static final int TYPE_MANUAL_APK_DOWNLOAD = 16;  //手动下载软件, 不自动执行
    
    public static final int TYPE_SHARE_SINA = 17;
    public static final int TYPE_SHARE_QQ = 18;

    public static final int DEFAULT_DOWNLOAD_POINT = 99999;

    private static final String TYPE_S_CATEGORY = "category";
    private static final String TYPE_S_RADIO = "radio";
    private static final String TYPE_S_PROGRAM = "program";
    private static final String TYPE_S_DJ = "dj";
    private static final String TYPE_S_AOD = "aod";
    private static final String TYPE_S_ALBUM = "album";
    private static final String TYPE_S_CHAPTERS = "chapters";
    private static final String TYPE_S_SINA = "sina_weibo";
    private static final String TYPE_S_QQ = "qq_zone";
    
	/**
	 * These are show_type values, a range separate from the type codes, so TYPE_NORMAL sharing 0
	 * with TYPE_UNKNOW does not clash.
	 */
	public static final int TYPE_NORMAL = 0;  
	public static final int TYPE_NEW = 1;  
	
	/**
	 * Holds one of the TYPE_ codes. parse sets it from getType unless a subclass overwrites it
	 * afterwards.
	 */
	public int type = 0;
	public int show_type = 0;
	public String logo = "";
	public String icon = "";
	public String details_url = "";
	public String type_id = "";
	
	public String resource_type = "";   //类型标识符

	/**
	 * The "type" string must match exactly, case included. A null object, an empty string or any
	 * unlisted value such as "Radio" yields TYPE_UNKNOW.
	 */
	public static int getType(JSONObject jo)
	{
		int type = TYPE_UNKNOW;
		
		if(jo!= null)
		{
			String t = JsonUtils.getString(jo, "type");
			LogUtils.DebugLog("printMe GeneralBaseData.getType: " + t); 
			
			if(!TextUtils.isEmpty(t))
			{
				if(t.equals(TYPE_S_CATEGORY))
				{
					type = TYPE_CATEGORY;
				}
				else if(t.equals(TYPE_S_RADIO))
				{
					type = TYPE_RADIO_INFO;
				}
				else if(t.equals(TYPE_S_PROGRAM))
				{
					type = TYPE_PROGRAM_INFO;
				}
				else if(t.equals(TYPE_S_DJ))
				{
					type = TYPE_DJ_INFO;
				}
				else if(t.equals(TYPE_S_AOD))
				{
					type = TYPE_AOD_INFO;
				}
				else if(t.equals(TYPE_S_ALBUM))
				{
					type = TYPE_ALBUM_INFO;
				}
				else if(t.equals(TYPE_S_CHAPTERS))
				{
					type = TYPE_CHAPTER_DETAILS;
				}
				else if(t.equals(TYPE_S_SINA))
				{
					type = TYPE_SHARE_SINA;
				}
				else if(t.equals(TYPE_S_QQ))
				{
					type = TYPE_SHARE_QQ;
				}
				else
				{
					type = TYPE_UNKNOW;
				}
			}
		}
		
		return type;
	}
	
	/**
	 * Only the strings "0" and "1" are recognised. Null input, an empty value or anything else,
	 * e.g. "2", gives TYPE_NORMAL.
	 */
	public static int getShowType(JSONObject jo)
	{
		int show_type = TYPE_NORMAL;
		
		if(jo != null)
		{
			String t = JsonUtils.getString(jo, "show_type");
			LogUtils.DebugLog("printMe GeneralBaseData.getType: " + t); 
			
			if(!TextUtils.isEmpty(t))
			{
				if(t.equals("0"))
				{
					show_type = TYPE_NORMAL;
				}
				else if(t.equals("1"))
				{
					show_type = TYPE_NEW;
				}
			}
		}
		
		return show_type;
	}
	
	@Override
	public void parse(JSONObject jo)
	{
		if(jo != null)
		{
			// Base fields are read first. Subclasses call this method and then overwrite type, as
			// RadioData and ProgramData do.
			super.parse(jo);
			
			type = GeneralBaseData.getType(jo);
			show_type = GeneralBaseData.getShowType(jo);
			
			logo = JsonUtils.getString(jo, "logo");
			icon = JsonUtils.getString(jo, "icon");
			details_url = JsonUtils.getString(jo, "details_url");
			type_id = JsonUtils.getString(jo, "type_id");
			
			// Kept as the raw string; unlike type, it is not mapped to a code.
			resource_type = JsonUtils.getString(jo, "resource_type");
		}
		
		// Runs even when jo is null, logging whatever the fields currently hold.
		printMe();
	}
	
    public void onClick(Context context)
    {
    	LogUtils.DebugLog(getClass().getCanonicalName() + " onClick" 
				+ " type: " + type
				+ " url: " + url
				+ " name: " + name
				+ " id: " + id
				);

    	switch(type)
    	{
    	case GeneralBaseData.TYPE_OUT_LINK:
    		break;
    	case GeneralBaseData.TYPE_IN_LINK:
    		break;
    	case GeneralBaseData.TYPE_HIDE_LINK:
    		break;
    	case GeneralBaseData.TYPE_RADIO_PLAY:
    		break;
    	case GeneralBaseData.TYPE_AUTO_APK_DOWNLOAD:
    		break;
    	case GeneralBaseData.TYPE_MANUAL_APK_DOWNLOAD:
    		break;
    	default:
    		LogUtils.DebugLog("GeneralBaseData.onClick type error: " + type); 
    		break;
    	}
    }
    
    public void onLoad(Context context)
    {
    	LogUtils.DebugLog(getClass().getCanonicalName() + " onLoad" 
				+ " type: " + type
				+ " url: " + url
				+ " name: " + name
				+ " id: " + id
				);

    	switch(type)
    	{
    	case GeneralBaseData.TYPE_HIDE_LINK:
    		break;
    	default:
    		LogUtils.DebugLog("GeneralBaseData.onClick type error: " + type); 
    		break;
    	}
    }
    
    public abstract String getKey();
    
    /**
     * Returns false if either argument is null, or if d1 is none of the four listed classes.
     * Otherwise the result is d1's own equals applied to d2. Because equals calls this as
     * isSameData(o, this), a.equals(b) uses b's class. Example with a ProgramData p and a
     * RadioData r: p.equals(r) becomes isSameData(r, p), which becomes RadioData.equals(p), and
     * that is false since p is not a RadioData.
     */
    public static boolean isSameData(GeneralBaseData d1, GeneralBaseData d2)
    {
    	boolean ret = false;
    	
    	if(d1 != null && d2 != null)
    	{
			if(d1 instanceof RadioData)
			{
				RadioData data = (RadioData)d1;
				ret = data.equals(d2);
			}
			else if(d1 instanceof AodData)
			{
				AodData data = (AodData)d1;
				ret = data.equals(d2);
			}
			else if(d1 instanceof ChaptersData)
			{
				ChaptersData data = (ChaptersData)d1;
				ret = data.equals(d2);
			}
			else if(d1 instanceof RecordItemBean)
			{
				RecordItemBean data = (RecordItemBean)d1;
				ret = data.equals(d2);
			}
    	}
		
		LogUtils.DebugLog("isSameData() ret: " + ret + " d1: " + d1 + " d2: " + d2); 
		return ret;
    }
    
    /**
     * An object equals itself; otherwise isSameData calls equals on the subclass. Each subclass it
     * lists must override equals itself, or the two methods call each other without end. A
     * non-GeneralBaseData argument throws ClassCastException.
     */
    @Override
    public boolean equals(Object o)
    {
    	return o == this || isSameData((GeneralBaseData)o, this);
    }
	
	private void printMe()
	{
		LogUtils.DebugLog("printMe " + getClass().getName()); 
		LogUtils.DebugLog("printMe type: " + type); 
		LogUtils.DebugLog("printMe logo: " + logo); 
		LogUtils.DebugLog("printMe details_url: " + details_url); 
	}
}
