/*
 * Keeps the app's eight playback and traffic settings in one shared instance and mirrors them in a
 * text file of name=value lines. ReadSetFile creates that file from the current values when it is
 * missing, then loads every known key from it. Each setter updates its field and rewrites the
 * whole file through SaveParameters. SaveParameters writes only to a file that already exists, so
 * changes made before the first ReadSetFile stay in memory only.
 */
package cn.soltetro.utils;

import cn.soltetro.lib.SolteTroApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingManager {
	/**
	 * Keys written by getAllSetString; ReadSetFile compares against the same literal strings, so
	 * renaming a key here without changing it there breaks loading.
	 */
	private static final String ENABLE_AVAILABLE_CHANNEL = "available_channels";
	private static final String ENABLE_SERVICE_PROVIDER = "service_provider";
	private static final String ENABLE_CHECK_UPDATE = "check_update";
	private static final String ENABLE_TRAFFIC_CONTROL = "traffic_control";
	private static final String ENABLE_CHECK_OVERFLOW = "check_overflow";
	private static final String ENABLE_MAX_NUMBER = "max_number";
	private static final String ENABLE_PLAY_BUFFER = "play_buffer";
	private static final String ENABLE_TUNE_PERCENTAGE = "traffic_percentage";
	
	
	/**
	 * Created lazily by getInstance; setting it to null through setInstance makes the next
	 * getInstance build a fresh instance holding the defaults below.
	 */
	private static SettingManager gInstance = null;

	public static SettingManager getInstance() {
		if (gInstance == null)
			gInstance = new SettingManager();
		return gInstance;
	}

	public static void setInstance(SettingManager in) {
		gInstance = in;
	}
	
	/**
	 * Switch fields hold 1 for on and 0 for off; the matching is-getters return true only for
	 * exactly 1, so any other number read from the file counts as off.
	 */
	private int isAvailableChannel = 0;
	
	private int isServiceProvider = 1;
	
	private int isCheckUpdate = 1;
	
	private int isTrafficControl = 0;
	private int isCheckOverflow = 0;

	/**
	 * 流量上限
	 */
	private int MAX_FLAG_NUMBER = 30;
	
	/**
	 * 流量警告百分比
	 */
	private int Percentage = 90;
	
	/**
	 * 播放开始时的缓冲设置
	 */
	private int isPlayBuffer = 1;
	
	private SettingManager()
	{
		
	}
	
	
	public int getAvailable_TRAFFIC_MAX_NUMBER()
	{
		return MAX_FLAG_NUMBER;
	}
	
	public int getPlayBuffer()
	{
		return isPlayBuffer;
	}
	
	public int getPercentage()
	{
		return Percentage;
	}
	
	
	
	
	public float getTRAFFIC_WARNING_NUMBER()
	{
		// The cast comes before the multiply, so fractions are kept: with the defaults 30 * 90 /
		// 100 gives 27.0, and a limit of 25 gives 22.5 rather than 22.
		return (float)getAvailable_TRAFFIC_MAX_NUMBER() * getPercentage() / 100f;
	}
	
	public boolean isAvailableChannel() {		
		if(isAvailableChannel == 1)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isCheckOverflow()
	{
		if(isCheckOverflow == 1)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isCheckUpdate()
	{
		if(isCheckUpdate == 1)
		{
			return true;
		}
		
		return false;
	}
	
	
	public boolean isServiceProvider()
	{
		if(isServiceProvider == 1)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isTrafficControl()
	{
		if(isTrafficControl == 1)
		{
			return true;
		}
		
		return false;
	}
	
	
	void addLineInt(StringBuffer sb, String name, int value) {
		addLine(sb, name, Integer.toString(value));
	}

	void addLineDouble(StringBuffer sb, String name, double value) {
		addLine(sb, name, Double.toString(value));
	}

	/**
	 * Appends one name=value line ending in a newline, the format ReadSetFile splits on '='; every
	 * line is also logged.
	 */
	void addLine(StringBuffer sb, String name, String value) {
		sb.append(name). append("=").append(value).append("\n");
		LogUtils.DebugLog("Parameters.addLine " + name + " " +  value);
	}


	
	/**
	 * Builds eight lines in a fixed order from the current fields; with the defaults the first
	 * line is available_channels=0 and the last is play_buffer=1.
	 */
	public String getAllSetString()
	{
		StringBuffer sb = new StringBuffer();
		
		this.addLineInt(sb, ENABLE_AVAILABLE_CHANNEL, isAvailableChannel);
		this.addLineInt(sb, ENABLE_CHECK_UPDATE, isCheckUpdate);
		this.addLineInt(sb, ENABLE_SERVICE_PROVIDER, isServiceProvider);
		this.addLineInt(sb, ENABLE_TRAFFIC_CONTROL, isTrafficControl);
		this.addLineInt(sb, ENABLE_CHECK_OVERFLOW, isCheckOverflow);
		this.addLineInt(sb, ENABLE_MAX_NUMBER, MAX_FLAG_NUMBER);
		this.addLineInt(sb, ENABLE_TUNE_PERCENTAGE, Percentage);
		this.addLineInt(sb, ENABLE_PLAY_BUFFER, isPlayBuffer);
		
		return sb.toString();
	}
	
	public void ReadSetFile()
	{
		String myfilePath = SolteTroApplication.gFilePath
				+ SolteTroApplication.gJoyFmString + "_" + "all_setting_mark";
		File myFilePath = new File(myfilePath);
		
		BufferedReader reader;
		try {
			// A missing file is first filled with the current values, so the read below always
			// finds a file; the play buffer becomes 1 when CommUtils.getNetState() is true and 3
			// otherwise.
			if(!myFilePath.exists())
			{
				if(CommUtils.getNetState())
				{
					isPlayBuffer = 1;
				}
				else
				{
					isPlayBuffer = 3;
				}
				
				myFilePath.createNewFile();
				FileOutputStream fos = new FileOutputStream(myFilePath, false);
				fos.write(getAllSetString().getBytes());
				fos.close();
				
				LogUtils.DebugLog("配置文件不存在");
			}
			
			InputStreamReader read = new InputStreamReader(
					new FileInputStream(myFilePath), "utf-8");
			reader = new BufferedReader(read);
			
			String src = null;
			
			while ((src = reader.readLine()) != null) {
				LogUtils.DebugLog("配置文件存在准备读: " + src);
				// A line without '=' gives one element and is skipped; an unknown key matches no
				// branch, and a later duplicate key overwrites an earlier one.
				String[] list = src.split("\\=");
				if(list.length >= 2)
				{
					
					// A value that is not an integer makes parseInt throw, which ends the read at
					// that line; fields set from earlier lines keep their new values.
					if (list[0].equals("available_channels")) {
						isAvailableChannel = Integer.parseInt(list[1]);
					}
					if (list[0].equals("check_update")) {
						isCheckUpdate = Integer.parseInt(list[1]);
					}
					if (list[0].equals("service_provider")) {
						isServiceProvider = Integer.parseInt(list[1]);
					}
					if (list[0].equals("traffic_control")) {
						isTrafficControl = Integer.parseInt(list[1]);
					}
					if (list[0].equals("check_overflow")) {
						isCheckOverflow = Integer.parseInt(list[1]);
					}
					if (list[0].equals("max_number")) {
						MAX_FLAG_NUMBER =  Integer.parseInt(list[1]);
					}
					if (list[0].equals("traffic_percentage")) {
						Percentage =  Integer.parseInt(list[1]);
					}
					if (list[0].equals("play_buffer")) {
						isPlayBuffer =  Integer.parseInt(list[1]);
					}
					
				}
			}
			
			read.close();
			reader.close();
			
		} catch (Exception e) {
			LogUtils.PST(e);
		}
	}
	
	
	/**
	 * Replaces the file's content with getAllSetString; if the file does not exist yet nothing is
	 * written, and write errors are only logged.
	 */
	private void SaveParameters()
	{
		String myfilePath = SolteTroApplication.gFilePath
		+ SolteTroApplication.gJoyFmString + "_" + "all_setting_mark";
		File myFilePath = new File(myfilePath);
		
		if(!myFilePath.exists())
		{
			return ;
		}
		try {
			FileOutputStream fos = new FileOutputStream(myFilePath,false);
			fos.write(getAllSetString().getBytes());
			fos.close();
		} catch (IOException e) {
			LogUtils.PST(e);
		}
	}
	
	
	/**
	 * Writes the same field as setMAX_FLAG_NUMBER.
	 */
	public void setAvailable_TRAFFIC_MAX_NUMBER(int available_TRAFFIC_MAX_NUMBER)
	{
		this.MAX_FLAG_NUMBER = available_TRAFFIC_MAX_NUMBER;
		
		SaveParameters();
	}
	
	public void setAvailableChannel(boolean isAvailableChannel) {	
		this.isAvailableChannel = isAvailableChannel? 1 : 0 ;
		
		SaveParameters();
	}
	
	public void setCheckOverflow(boolean isCheckOverflow)
	{
		this.isCheckOverflow = isCheckOverflow? 1 : 0;
		
		SaveParameters();
	}
	
	public void setCheckUpdate(boolean isCheckUpdate)
	{
		this.isCheckUpdate = isCheckUpdate? 1 : 0;
		
		SaveParameters();
	}
	
	/**
	 * Same effect as setCheckUpdate.
	 */
	public void SetCheckUpdate(boolean isCheckUpdate)
	{
		this.isCheckUpdate = isCheckUpdate? 1 : 0;
		
		SaveParameters();
	}
	
	/**
	 * Any int is stored as given; ReadSetFile chooses 1 or 3 only when it creates the file.
	 */
	public void setPlayBuffer(int playBuffer)
	{
		this.isPlayBuffer = playBuffer;
		
		SaveParameters();
	}
	
	
	public void setMAX_FLAG_NUMBER(int mAX_FLAG_NUMBER)
	{
		this.MAX_FLAG_NUMBER = mAX_FLAG_NUMBER;
		SaveParameters();
	}
	
	
	public void setPercentage(int percentage)
	{
		this.Percentage = percentage;
		SaveParameters();
	}
	
	
	public void setServiceProvider(boolean isServiceProvider)
	{
		this.isServiceProvider = isServiceProvider? 1 : 0;
		SaveParameters();
	}
	
	public void setTrafficControl(boolean isTrafficControl)
	{
		this.isTrafficControl = isTrafficControl? 1: 0;
		
		SaveParameters();
	}
}
