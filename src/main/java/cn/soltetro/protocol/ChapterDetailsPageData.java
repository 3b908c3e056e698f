/*
 * Wraps a ChaptersData parsed from the whole page object, so the page's top-level fields describe
 * the chapter.
 */
package cn.soltetro.protocol;

import cn.soltetro.utils.LogUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class ChapterDetailsPageData implements Serializable{

	private static final long serialVersionUID = 2L;
	
	public ChaptersData chapter = new ChaptersData();

	public void parse(JSONObject jo){
		if(jo != null){
			chapter.parse(jo);
		}
		printMe();
	}
	
	private void printMe(){
		LogUtils.DebugLog("printMe " + getClass().getName());

	}
}
