/*
 * Holds one playback request (the URL, play type, channel details, duration and record item) and
 * carries it between Android components as a Parcelable. Only url_t, playType_t, the four channel
 * strings, duration and recordItemBean are written to and read from the Parcel, in one fixed
 * order. playUrlList and the m_ fields take their declared defaults on the receiving side. The
 * three constants are the values playType_t is compared against, as the PCM playback thread does
 * with LIVE_TYPE.
 */
package cn.soltetro.utils;

import android.os.Parcel;
import android.os.Parcelable;

import cn.soltetro.bean.RecordItemBean;
import cn.soltetro.protocol.PlayUrlData;

import java.util.ArrayList;

public class PlayEngineData implements Parcelable {
	public String url_t = "";// 播放url
	public int playType_t;// 播放类型
	
	// 节目信息
	final public static int DEAMND_TYPE = 1;// 点播
	final public static int LIVE_TYPE = 2;// 直播
	final public static int RECORD_TYPE = 3;// 直播录音
	public String live_Channel_Name = "";// 频道名字
	public String live_Channel_EnName = "";// 频道英文名字
	public String live_Channel_ID = "";// 频道id
	public String live_Channel_RecordPath = "";
	public String duration ;
	public RecordItemBean recordItemBean;

	public ArrayList<PlayUrlData> playUrlList = new ArrayList<PlayUrlData>();
	
	public String m_protocol = "";//协议类型
	public String m_address = "";//主机地址
	public String m_port = "";//端口号
	public String m_host = "";//主机
	public String m_path = "";//主机发布目录
	public String m_playPara = "";
	public String m_appPath = "";//AppName
	public String m_tcUrl = "";//tcUrl
	public String m_shoutcastUrl = "";//Shoutcast Host
	public boolean m_OrderByProtocol = false;//是否按协议顺序点播
	
	public PlayEngineData() {
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering either side
	 * shifts every later value into the wrong field.
	 */
	public PlayEngineData(Parcel in) {
		url_t = in.readString();
		playType_t = in.readInt();
		live_Channel_Name = in.readString();
		live_Channel_EnName = in.readString();
		live_Channel_ID = in.readString();
		live_Channel_RecordPath = in.readString();
		duration = in.readString();
		// The record item goes through Java serialization rather than Parcelable, so
		// RecordItemBean must be Serializable.
		recordItemBean = (RecordItemBean) in.readSerializable();
		
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url_t);
		dest.writeInt(playType_t);
		dest.writeString(live_Channel_Name);
		dest.writeString(live_Channel_EnName);
		dest.writeString(live_Channel_ID);
		dest.writeString(live_Channel_RecordPath);
		dest.writeString(duration);
		dest.writeSerializable(recordItemBean);
	}
	
	/**
	 * The framework calls createFromParcel to rebuild an instance through the Parcel constructor.
	 */
	public static final Parcelable.Creator<PlayEngineData> CREATOR = new Creator<PlayEngineData>() {  
        @Override  
        public PlayEngineData[] newArray(int size) {  
            return new PlayEngineData[size];  
        }  
 
        @Override  
        public PlayEngineData createFromParcel(Parcel in) {  
            return new PlayEngineData(in);  
        }  
    };

}
