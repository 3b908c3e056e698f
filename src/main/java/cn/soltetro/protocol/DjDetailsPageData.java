/*
 * Builds a DJ's page data from one JSON object. The DJ fields come from the top level of that
 * object. Each "program" entry becomes a ProgramData. The same object feeds the audio list, which
 * is given the DJ object and the DJ's name.
 */
package cn.soltetro.protocol;

import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DjDetailsPageData  implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public DjData dj = new DjData();
	public ArrayList<ProgramData> program = new ArrayList<ProgramData>();
	public AodListData aodListData = new AodListData();
	
	public void parse(JSONObject jo)
	{
		if(jo != null)
		{
			dj.parse(jo);
			// The list gets a reference to this same DjData, and that happens before its own parse
			// runs.
			aodListData.djData = dj;
			
			try {
				JSONArray jsonArray = JsonUtils.getJSONArray(jo, "program");
				if(jsonArray != null && jsonArray.length() > 0)
				{
					for (int i = 0; i < jsonArray.length(); i++) {
						ProgramData item = new ProgramData();
						program.add(item);
						item.parse((JSONObject)jsonArray.get(i));
						
					}
				}
				
				aodListData.parse(jo);
				// This runs after aodListData.parse, so it replaces any name that parse set. A
				// JSONException from the program array skips both lines.
				aodListData.djName = dj.name;
				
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
