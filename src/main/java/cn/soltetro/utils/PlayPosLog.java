/*
 * Remembers, per item key, the last playback position in two forms: a double from setPos and an
 * int from setPosTime. Each map is kept in its own file under SolteTroApplication.gFileFolder. A
 * single lazily created instance loads both files when built and falls back to empty maps. Every
 * set call rewrites that whole map to disk. While SEEK_LOG is false, reads return 0 and writes are
 * ignored.
 */
package cn.soltetro.utils;

import android.text.TextUtils;

import cn.soltetro.lib.SolteTroApplication;
import cn.soltetro.protocol.GeneralBaseData;

import java.io.File;
import java.util.HashMap;

public class PlayPosLog {
	private HashMap<String, Double> mLogList;
	private HashMap<String, Integer> mLogTimeList;
	private String saveName = SolteTroApplication.gFileFolder + File.separator + "PlayLog.dat";
	private String saveNameTime;
	private static PlayPosLog gInstance = null;
	public static boolean SEEK_LOG = true;
	
	/**
	 * Created on first call; setInstance can replace it, and passing null makes the next call
	 * build a new instance that reloads both files.
	 */
	public static PlayPosLog getInstance(){
		if(gInstance == null){
			gInstance = new PlayPosLog();
		}
		return gInstance;
	}
	

	
	public static void setInstance(PlayPosLog gInstance) {
		PlayPosLog.gInstance = gInstance;
	}


	private PlayPosLog(){
		mLogList = (HashMap<String, Double>) ObjectUtils.loadObjectData(saveName);
		if(mLogList == null){
			mLogList = new HashMap<String, Double>();
		}
		
		saveNameTime = SolteTroApplication.gFileFolder + File.separator + "PlayLogTime.dat";
		mLogTimeList = (HashMap<String, Integer>) ObjectUtils.loadObjectData(saveNameTime);
		if(mLogTimeList == null){
			mLogTimeList = new HashMap<String, Integer>();
		}
		LogUtils.DebugLog("PlayPosLog mLogList: "+mLogTimeList);
	}
	
	/**
	 * 返回最后播放的点位
	 * @param data
	 * @return
	 */
	public double getPos(GeneralBaseData data){
		double pos = 0;
		if(SEEK_LOG && data != null){
			String key = data.getKey();
			if(key != null){
				// Null data, a null key or a missing key all leave pos at 0.
				Double dPos = mLogList.get(key);
				LogUtils.DebugLog("PlayPosLog getPos pos: "+dPos+" key: "+key );
				if(dPos != null){
					pos = dPos.doubleValue();
				}
			}
		}
		return pos;
	}
	
	/**
	 * 返回最后播放的点位
	 * @param data
	 * @return
	 */
	public int getPosTime(GeneralBaseData data){
		int pos = 0;
		if(SEEK_LOG && data != null){
			String key = data.getKey();
			if(key != null && mLogTimeList.containsKey(key)){
				// containsKey guards the unboxing, so an absent key returns 0 instead of failing.
				pos = mLogTimeList.get(key);
				LogUtils.DebugLog("PlayPosLog getPos pos: "+pos+" key: "+key );
			}
		}
		return pos;
	}
	
	/**
	 * 保存播放点位
	 * @param data
	 * @param pos
	 */
	public void setPos(GeneralBaseData data, double pos){
		if(SEEK_LOG && data != null){
			String key = data.getKey();
			// Empty keys are skipped on save, though getPos still looks an empty key up.
			if(!TextUtils.isEmpty(key)){
				LogUtils.DebugLog("PlayPosLog setPos key: "+key+" pos: "+pos);
				
				mLogList.put(key, pos);
				ObjectUtils.saveObjectData(mLogList, saveName);
			}
		}
	}
	
	/**
	 * 保存播放点位
	 * @param data
	 * @param pos
	 */
	public void setPosTime(GeneralBaseData data, int pos){
		if(SEEK_LOG && data != null){
			String key = data.getKey();
			if(!TextUtils.isEmpty(key)){
				LogUtils.DebugLog("PlayPosLog setPosTime key: "+key+" pos: "+pos);
				
				mLogTimeList.put(key, pos);
				ObjectUtils.saveObjectData(mLogTimeList, saveNameTime);
			}
		}
	}
	
	
}
