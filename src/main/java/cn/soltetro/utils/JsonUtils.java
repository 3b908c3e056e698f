/*
 * Reads keys of an org.json object leniently, so parsers can skip null and type checks.
 */
package cn.soltetro.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a key of a JSON object without throwing: a missing text is "", a missing number 0, a
 * missing object or array null.
 */
public class JsonUtils {

	public static String getString(JSONObject jo, String key) {
		// isNull is true both for a missing key and for JSON null, so neither case yields the text
		// "null".
		if (jo == null || jo.isNull(key)) {
			return "";
		}
		// optString also converts a number to text: code_rate 128 becomes "128".
		return jo.optString(key, "");
	}

	public static int getInt(JSONObject jo, String key) {
		// optInt also parses a numeric string: "30" gives 30, and non-numeric text gives 0.
		return jo == null ? 0 : jo.optInt(key, 0);
	}

	public static JSONObject getJSONObject(JSONObject jo, String key) {
		return jo == null ? null : jo.optJSONObject(key);
	}

	public static JSONArray getJSONArray(JSONObject jo, String key) {
		return jo == null ? null : jo.optJSONArray(key);
	}
}
