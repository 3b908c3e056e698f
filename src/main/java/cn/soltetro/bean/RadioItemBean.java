/*
 * A list bean for a radio channel and its current programme, whose string fields all start as
 * empty strings. convert2RadioData and convert2RadioItemBean map only four fields with RadioData:
 * ChannelID to id, ChannelName to name, ChannelAddress to url and RadioLogo to logo. Every other
 * field is dropped in one direction and left at its default in the other, so a round trip keeps
 * only those four.
 */
package cn.soltetro.bean;

import android.content.Context;

import cn.soltetro.protocol.GeneralBaseData;
import cn.soltetro.protocol.RadioData;

public class RadioItemBean extends GeneralBaseData {
	private static final long serialVersionUID = 1L;

	public String ChannelID = "";
	public String ChannelName = "";
	public String ChannelEnName = "";
	public String ChannelContent = "";
	public String ChannelAreas = "";
	public String ChannelAddress = "";
	
	public String ChannelType = "";
	public String ChannelHeat = "";	
	public String ChannelDesc = "";
	public String ChannelSampleRate = "";
	public String ChannelBitRate = "";
	public String ChannelAreasNew = "";
	public String ChannelSubName = "";
	public String ChannelAvailable = "";
	public String FMChannelName = "";
	public String RadioLogo = "";
	public String Type = "";	
	
    public String ProgrammeID = "";  
    public String ProgrammeName = "";
    public String ProgrammeEname = "";
    public String ProgrammeStartTime = "";  
    public String ProgrammeEndTime = "";  
    public String CurrentDate = "";  
    
    public String program_intro = "";
    public String dj_photo = "";
    public String dj_intro = "";
    
    public String dj_name = "";
    public String dj_id = "";
    
    public String RadioNum = "";
    
    public String show_type = "";
    
    public String pic_url = "";
    public String link_url = "";
    public String hint_text = "";
    
	/** 作者 */
	public String author = "";

	/** 简介 */
	public String intro = "";

	/** 听过数量 */
	public String count = "";
	
	public int play_type;
	
	/**
	 * Delegates to the instance method, so a null item throws NullPointerException.
	 */
	public static RadioData convert2RadioData(RadioItemBean item) {
		return item.convert2RadioData();
	}
    
    public RadioData convert2RadioData() {
    	RadioData ret = new RadioData();
    	ret.id = ChannelID;
    	ret.name = ChannelName;
    	ret.url = ChannelAddress;
    	ret.logo = RadioLogo;
    	
    	return ret;
    }
    
    /**
     * Copies the four shared fields straight from radiodata. A null there becomes null here rather
     * than the empty-string default.
     */
    public static RadioItemBean convert2RadioItemBean(RadioData radiodata) {
    	RadioItemBean ret = new RadioItemBean();
    	ret.ChannelID = radiodata.id;
    	ret.ChannelName = radiodata.name;
    	ret.ChannelAddress = radiodata.url;
    	ret.RadioLogo = radiodata.logo;
    	
    	return ret;
    }

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public void onClick(Context context) {
		
	}

}
