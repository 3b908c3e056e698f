/*
 * Builds a radio list from the "radio" JSON array, each element parsed into a RadioData and
 * appended to the inherited mList; the constructor sets type to 1. Two lists count as equal when
 * their getCurPlayData results are equal, and createListData wraps a single item as a list.
 */
package cn.soltetro.protocol;

import cn.soltetro.utils.JsonUtils;
import cn.soltetro.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电台列表数据
 */
public class RadioListData extends BaseListData {
	private static final long serialVersionUID = 2L;

	public RadioListData() {
		type = 1;
	}
	
	/**
	 * 解析电台列表数据
	 * @param jo
	 */
    public void parse(JSONObject jo) {
    	if (jo != null) {
    		try {
				JSONArray jsonArray = JsonUtils.getJSONArray(jo, "radio");
				// Entries are appended to mList rather than replacing it, and a JSON error ends
				// the loop while keeping the entries already added.
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++){
						RadioData item = new RadioData();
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
    
    @Override
    public boolean equals(Object o) {
    	boolean ret = false;
    	if (o instanceof RadioListData) {
    		RadioListData d = (RadioListData)o;
    		ret = getCurPlayData().equals(d.getCurPlayData());
    	}
    	LogUtils.DebugLog(getClass().getName() + ".equals() " + ret);
		return ret;
    }
    
    private void printMe() {
		LogUtils.DebugLog("printMe " + getClass().getName());
    }
    
    //创建电台列表
    public static RadioListData createListData(GeneralBaseData d) {
    	RadioListData r = new RadioListData();
    	r.mList.add(d);
    	return r;
	}
}
