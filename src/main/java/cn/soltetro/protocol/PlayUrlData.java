/*
 * Holds one candidate stream address parsed from a JSON object, defaulting every missing key to
 * "".
 */
package cn.soltetro.protocol;

import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One candidate stream of a play_list: {"url": ..., "fluency": ...}.
 */
public class PlayUrlData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String url = "";
	/** The stream's quality label. */
	public String fluency = "";

	public void parse(JSONObject jo) {
		// A null object leaves url and fluency at their previous values.
		if (jo == null) {
			LogUtils.DebugLog("PlayUrlData.parse() jo is null");
			return;
		}
		// JsonUtils.getString turns a missing key or a JSON null into "", never null.
		url = JsonUtils.getString(jo, "url");
		fluency = JsonUtils.getString(jo, "fluency");
	}
}
