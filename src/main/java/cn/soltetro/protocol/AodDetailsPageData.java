/*
 * Parses an audio detail page. The page's top-level object is read as the aod itself; nested
 * "radio" and "program" objects fill their own records. Each "dj" entry is added to dj and
 * appended to djName. parse appends and does not reset, so it is meant to run once per instance.
 */
package cn.soltetro.protocol;

import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AodDetailsPageData implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public AodData aod = new AodData();
	public RadioData radio = new RadioData();
	public ProgramData program = new ProgramData();
	public ArrayList<DjData> dj = new ArrayList<DjData>();
	public String djName = "";//所有dj的名字，用" "隔开
	public void parse(JSONObject jo){
		if(jo != null){
			
			// The whole page object is passed, not a nested one, so top-level fields describe the
			// aod.
			aod.parse(jo);
			
			JSONObject obj = JsonUtils.getJSONObject(jo, "radio");
			radio.parse(obj);
			
			obj = JsonUtils.getJSONObject(jo, "program");
			program.parse(obj);
			
			try {
				JSONArray jsonArray = JsonUtils.getJSONArray(jo, "dj");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						DjData item = new DjData();
						dj.add(item);
						item.parse((JSONObject) jsonArray.get(i));
						// Each name is prefixed with a space, so two DJs "A" and "B" give " A B"
						// with a leading space.
						djName += " " + item.name;
					}
				}
			} catch (JSONException e) {
				// A failure part way keeps the DJs and names gathered so far.
				LogUtils.PST(e);
			}
		}
		printMe();
	}
	
	private void printMe(){
		LogUtils.DebugLog("printMe " + getClass().getName());

	}
}
