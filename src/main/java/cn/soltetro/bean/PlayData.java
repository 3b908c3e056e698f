/*
 * Serializable description of an item to play: channel id and name start as empty strings, three
 * int type constants sit beside the int play_type, and djs carries a list of BaseData entries.
 */
package cn.soltetro.bean;

import cn.soltetro.protocol.BaseData;

import java.io.Serializable;
import java.util.ArrayList;

public class PlayData implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final int DEAMND_TYPE = 1;
	public static final int LIVE_TYPE = 2;
	public static final int RECORD_TYPE = 3;

	public String channel_id = "";

	public String link_url;

	public String channel_name = "";

	public String playFilePath;
	public String playFileName;

	public int play_type;
	
	public ArrayList<BaseData> djs;

}
