/*
 * Wraps one list entry. It picks the entry's concrete class from the JSON "type" code, then lets
 * that class parse the whole object.
 */
package cn.soltetro.protocol;

import cn.soltetro.utils.LogUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class GeneralListPageData implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Declared as the base type; its runtime class follows the type code chosen in parse.
	 */
	public GeneralBaseData mData = null;
	
	public void parse(JSONObject jo)
	{
		if(jo != null)
		{
			int t = GeneralBaseData.getType(jo);
			
			switch(t)
			{
			case GeneralBaseData.TYPE_RADIO_INFO:
				RadioData radioData = new RadioData();
				radioData.parse(jo);
				mData = radioData;
				break;
			case GeneralBaseData.TYPE_PROGRAM_INFO:
				ProgramData programData = new ProgramData();
				programData.parse(jo);
				mData = programData;
				break;
			case GeneralBaseData.TYPE_DJ_INFO:
				DjData dj = new DjData();
				dj.parse(jo);
				mData = dj;
				break;
			case GeneralBaseData.TYPE_AOD_INFO:
				AodData aod = new AodData();
				aod.parse(jo);
				mData = aod;
				break;
			case GeneralBaseData.TYPE_ALBUM_INFO:
				AlbumData album = new AlbumData();
				album.parse(jo);
				mData = album;
				break;
			case GeneralBaseData.TYPE_CHAPTER_DETAILS:
				ChaptersData chapters = new ChaptersData();
				chapters.parse(jo);
				mData = chapters;
				break;
			// Category, share and unknown types land here and create nothing. mData keeps its
			// previous value, which is null on a new object.
			default:
				break;
			}
			
		}
		
		printMe();
	}

	private void printMe()
	{
		LogUtils.DebugLog("printMe " + getClass().getName()); 
	}
}
