/*
 * Assembles a program's details page from one JSON object. The program comes from the top level
 * and the station from "radio". Each "dj" entry becomes a DjData and each "aod" entry goes into
 * the audio list. The audio list then receives the program name, the joined DJ names and the DJ
 * list.
 */
package cn.soltetro.protocol;

import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramDetailsPageData  implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public ProgramData program = new ProgramData();
	public RadioData radio = new RadioData();
	public ArrayList<DjData> dj = new ArrayList<DjData>();
	public AodListData mData = new AodListData();
	public String djName = "";
	
	public void parse(JSONObject jo)
	{
		if(jo != null)
		{
			program.parse(jo);
			radio.parse(JsonUtils.getJSONObject(jo, "radio"));
			
			try {
				JSONArray jsonArray = JsonUtils.getJSONArray(jo, "dj");
				if(jsonArray != null && jsonArray.length() > 0)
				{
					for (int i = 0; i < jsonArray.length(); i++) {
						DjData item = new DjData();
						dj.add(item);
						item.parse((JSONObject)jsonArray.get(i));
						
						// Each name is prefixed by a space, so DJs "A" and "B" give " A B".
						djName += " " + item.name;
					}
				}
				
				jsonArray = JsonUtils.getJSONArray(jo, "aod");
				if(jsonArray != null && jsonArray.length() > 0)
				{
					for (int i = 0; i < jsonArray.length(); i++) {
						AodData item = new AodData();
						mData.mList.add(item);
						item.parse((JSONObject)jsonArray.get(i));
					}
				}
				
				// Reached only if neither array read throws. After it, mData.dj refers to this
				// same list.
				mData.programName = program.name;
				mData.djName = djName;
				mData.dj = dj;
				
			} catch (JSONException e) {
				LogUtils.PST(e);
			}
			
		}
		
		printMe();
	}

	private void printMe()
	{
		LogUtils.DebugLog("printMe " + getClass().getName()); 
	}
}
