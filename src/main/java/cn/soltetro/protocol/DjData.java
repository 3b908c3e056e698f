/*
 * Parses a DJ profile on top of the inherited fields, fixes its type to TYPE_DJ_INFO, and defaults
 * an empty comment count to "0". It supplies no lookup key.
 */
package cn.soltetro.protocol;

import android.text.TextUtils;

import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import org.json.JSONObject;

//DJ
public class DjData extends GeneralBaseData{

	private static final long serialVersionUID = 1L;
	public String sex = "";
	public String rank = "";
	public String sina_weibo_id = "";
	public String tencent_weibo_id = "";
	/**
	 * Starts empty, but parse sets it to "0" whenever the JSON value is missing or empty.
	 */
	public String comment_count = "";
	
	public void parse(JSONObject jo){
		if(jo != null){
			// With null input none of this runs and only logging happens.
			super.parse(jo);
			type = TYPE_DJ_INFO;
			sex = JsonUtils.getString(jo, "sex");
			rank = JsonUtils.getString(jo, "rank");
			comment_count = JsonUtils.getString(jo, "comment_count");
			if(TextUtils.isEmpty(comment_count)){
				comment_count = "0";
			}
			sina_weibo_id = JsonUtils.getString(jo, "sina_weibo_id");
			tencent_weibo_id = JsonUtils.getString(jo, "tencent_weibo_id");
		}
		printMe();
	}
	
	private void printMe(){
		LogUtils.DebugLog("printMe " + getClass().getName());
		LogUtils.DebugLog("printMe sex: " + sex);
		LogUtils.DebugLog("printMe rank: " + rank);
		LogUtils.DebugLog("printMe sina_weibo_id: " + sina_weibo_id);
		LogUtils.DebugLog("printMe tencent_weibo_id: " + tencent_weibo_id);
	}
	@Override
	public String getKey() {
		// DJs have no key; callers receive null.
		return null;
	}
}
