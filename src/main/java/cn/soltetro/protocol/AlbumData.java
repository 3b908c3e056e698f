/*
 * Parses an album record from JSON on top of the inherited fields, fixes its type to
 * TYPE_ALBUM_INFO and supplies no lookup key.
 */
package cn.soltetro.protocol;

import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import org.json.JSONObject;

//合辑
public class AlbumData extends GeneralBaseData{

	private static final long serialVersionUID = 1L;
	public String author = "";
	public String comment_count = "0";
	public String chapter_type = "";


	public void parse(JSONObject jo){
		// With null input the fields keep their defaults and only logging runs.
		if(jo != null){
			super.parse(jo);
			type = TYPE_ALBUM_INFO;
			author = JsonUtils.getString(jo, "author");
			chapter_type = JsonUtils.getString(jo, "chapter_type");
			// Taken as read, with no fallback to "0" as in AodData and DjData.
			comment_count = JsonUtils.getString(jo, "comment_count");
		}
		printMe();
	}
	
	private void printMe(){
		LogUtils.DebugLog("printMe " + getClass().getName());
		LogUtils.DebugLog("printMe author: " + author);
	}
	@Override
	public String getKey() {
		// Albums have no key; callers receive null.
		return null;
	}
}
