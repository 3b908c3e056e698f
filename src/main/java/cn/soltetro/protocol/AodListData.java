/*
 * Holds a list of AodData in the inherited mList. It fills the list from the JSON "aod" array,
 * from a single item, or from a scanned file listing. A directory entry in the listing supplies
 * programName.
 */
package cn.soltetro.protocol;

import cn.soltetro.utils.FileUtils;
import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//独播
public class AodListData extends BaseListData{
	private static final long serialVersionUID = 2L;
	public String djName = "";
	public String programName = "";
	public ArrayList<DjData> dj = new ArrayList<DjData>();
	public DjData djData = new DjData();
	public AodListData(){
		// Every instance starts with the inherited type field set to 3.
		type = 3;
	}
	public void parse(JSONObject jo){
		if(jo != null){
			try {
				JSONArray jsonArray = JsonUtils.getJSONArray(jo, "aod");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						AodData item = new AodData();
						// Added before parsing, so the list order follows the array order.
						mList.add(item);
						item.parse((JSONObject) jsonArray.get(i));
					}
				}
			} catch (JSONException e) {
				LogUtils.PST(e);
			}
			
		}
		printMe();
	}
	public boolean equals(Object o){
		boolean ret = false;
		if(o instanceof AodListData){
			AodListData d = (AodListData)o;
			// Two lists are equal when their getCurPlayData results compare equal, so list
			// contents beyond that item do not matter.
			ret = getCurPlayData().equals(d.getCurPlayData());
		}
		LogUtils.DebugLog(getClass().getName() + ".equals() " + ret);
		return ret;
	}
	private void printMe(){
		LogUtils.DebugLog("printMe " + getClass().getName());
	}
	public static BaseListData createListData(GeneralBaseData d){

		AodListData r = new AodListData();
		r.mList.add(d);
		return r;
	}
	public static AodListData convertListData(ArrayList<FileUtils.FileData> fileList){
		AodListData aodListData = new AodListData();
		AodData aodData = null;
		FileUtils.FileData d = null;
		for(int i =0; i < fileList.size(); i++){
			d = fileList.get(i);
			if(d.isPath){
				// Keeps the last path segment, e.g. "/sdcard/Music/Show" gives "Show"; if several
				// directory entries appear, the last one wins.
				aodListData.programName = d.filePath.substring(d.filePath.lastIndexOf(File.separator) + File.separator.length());
			}else{
				aodData = new AodData();
				// With an empty id, getKey for a path "/a.mp3" gives "aod__/a.mp3".
				aodData.id = "";
				aodData.url = d.filePath;
				aodData.name = d.fileName;
				aodListData.mList.add(aodData);
			}
		}
		return aodListData;
	}
}
