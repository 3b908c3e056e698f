/*
 * Controls audio playback: it keeps one stream's parameters, hands the actual work to a
 * PlayEngineManager while UseNewEngine is set, and reports progress to the caller's Handler as
 * what/arg1/arg2 messages. Call SetPara, or use the three-argument constructor, before Play, seek
 * or Pause, because those read para and messageHandler. Timers post to m_Backgroundhandler, on the
 * engine's own thread, either to poll the static finish flags and call Play(m_persent) again, or
 * to advance a seconds counter. DemandSendMsgToUI sends every UI message, drops exact repeats and
 * holds back connection-type states while paused. The native declarations are bound from the
 * internetradio-jni library, loaded when the class initializes.
 */
package cn.soltetro.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.soltetro.bean.SolteTro_ItemPayload;
import cn.soltetro.bean.SolteTro_M3u8List;
import cn.soltetro.bean.SolteTro_PcmBlock;
import cn.soltetro.bean.HeartParam;
import cn.soltetro.protocol.PlayUrlData;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both Handler fields are anonymous inner subclasses made with the no-argument Handler
 * constructor. They bind to the Looper of the thread that builds the engine, and their
 * handleMessage runs on that thread, so the engine must be built on a Looper thread such as the
 * main thread.
 */
@SuppressLint("HandlerLeak") public class PlaybackEngine {
	public static int ProcessPriority = -19;
	/**
	 * This flag is static, so it applies to every instance. While it is true, Play, Stop, seek,
	 * Pause, Recording and StopToRecord work through playEngineManager and return before the older
	 * path. StartToRecord also sets m_recordFlag afterwards.
	 */
	public static boolean UseNewEngine = true;
	public  HeartParam heartPara;
	public PlayEngineData para;
	public double coefficient = 1.0;
	public  AudioTrack m_audio = null;
	private  byte pcmBuf[];
	public  int PCMLen = 0;
	public int errorType = 0;

	public int hls_flag = 0;
	/**
	 * SetPara copies this into m_demandNeedData, so each new setup starts from the same value.
	 */
	public static final int demandNeedData = 10000;
	private Vector<SolteTro_ItemPayload>  iPayBufs  = new Vector<SolteTro_ItemPayload>();
	private Vector<SolteTro_ItemPayload>  iFlvBufs  = new Vector<SolteTro_ItemPayload>();
	

	/**
	 * This timer is static and shared by all instances. Each scheduling method cancels whatever
	 * poll is pending, even one started by another engine, before it creates a new timer.
	 */
	private static Timer m_BackgroundTimer = null;
	private Timer m_CurrentTimer = null;
	private Vector<SolteTro_PcmBlock>  iPcmBufs  = new Vector<SolteTro_PcmBlock>();
	private Vector<SolteTro_PcmBlock>  iPcmBufsTmp  = new Vector<SolteTro_PcmBlock>();
	private Vector<SolteTro_M3u8List>  iM3uUrlItems  = null;
	/**
	 * SetPara fills this from para.url_t before it rewrites url_t for a recorded .mp3, so it keeps
	 * the URL that was passed in rather than the record path.
	 */
	private String m_url = "";
	public final int NO_ERROR = 0;
	public final int URL_FROMAT_ERROR = -100;
	public final int CONVERT_TYPE_ERROR = -200;
	public final int UNSUPPORT_PROTOCOL_ERROR = -300;

	private String m_demandFileNameString = "";
	private String m_demandFilePath = "";
	/**
	 * Playback position as a fraction of the whole. Play and seek treat exactly 1 as the end and
	 * report finish instead of playing.
	 */
	private double m_persent = 0;
	public int m_currentTime = 0;
	public int m_playing = 0;
	
	public String m_channel_name = "";
	public String m_channel_enname = "";
	public String m_channel_RecordPath = "";
	public String m_channel_ID = "";
	public String m_record_FileFullPath = "";
	private int m_record_AudioMode = 0;
	private int m_record_AACCurrentTime = 0;
	private int m_record_MP3CurrentTime = 0;
	private int m_record_standardWmaTime = 0;
	private int m_record_RaCurrentTime = 0;
	private int m_nChannels_decoder_t = 0;
	private int m_aacSample_Index = 0;
	private int m_mp3RecordMtaint_t = 0;

	private int m_haveTimeStamp_t;
	private String m_TotalDuration = "";
	public int recordFileDuration = 0;

	/**
	 * UI messages carry a MSG_WHAT_* in what, a kind in arg1 and a value or MSG_ARG2_* state in
	 * arg2. Some arg1 values overlap, for example MSG_ARG1_REPEAT_CONNECT and MSG_ARG1_PLAY_STATE
	 * are both 1, so arg1 must be read together with what.
	 */
	public static final int MSG_WHAT_PLAY_ERROR = -1;
	public static final int MSG_WHAT_PLAY_DEMAND = 1000;
	public static final int MSG_WHAT_PLAY_DEMAND_TIME = 1001;
	public static final int MSG_WHAT_PLAY_INFO = 1002;
	public static final int MSG_ARG1_BITPERSEC = 14;
	public static final int MSG_ARG1_REPEAT_CONNECT = 1;
	public static final int MSG_ARG1_BUFFER_TIME_CHANGE= 2;
	public static final int MSG_ARG1_BUFFER_SIZE_CHANGE= 3;
	public static final int MSG_ARG1_TOTAL_DURATION = 0;
	public static final int MSG_ARG1_PLAY_STATE = 1;
	public static final int MSG_ARG1_FILE_LENGTH = 2;
	public static final int MSG_ARG1_CURRENT_TIME = 3;
	public static final int MSG_ARG1_CAPACITY = 4;
	public static final int MSG_ARG1_RECORD_STATE = 5;
	public static final int MSG_ARG2_PLAY_STATE_CONNECTION = 1;
	public static final int MSG_ARG2_PLAY_STATE_INTERACTION = 2;
	public static final int MSG_ARG2_PLAY_STATE_BUFFERING = 3;
	public static final int MSG_ARG2_PLAY_STATE_PLAYING = 4;
	public static final int MSG_ARG2_PLAY_STATE_STOPING= 5;
	public static final int MSG_ARG2_PLAY_STATE_STOP = 6;
	public static final int MSG_ARG2_PLAY_URL_ERROR = -10;
	public static final int MSG_ARG2_PLAY_STATE_FAILED = -1;
	public static final int MSG_ARG2_PLAY_STATE_UNSUPPORT = -2;
	public static final int MSG_ARG2_RECORD_FILE_NOTFOUND = -3;
	public static final int MSG_ARG2_RECORD_FILE_FINISH = -9;
	public static final int MSG_ARG2_PLAY_DECODE_ERROR = -5;
	public static final int MSG_ARG2_RECORD_FILE_ERROR = -6;
	public static final int MSG_ARG2_LIVE_URL_FORMAT_ERROR = -7;
	public static final int MSG_ARG2_DEMAND_FILE_NOTFOUND = -8;
	public static final int MSG_ARG2_PLAY_STATE_VERTIFYERROR = -101;
	
	public static final int MSG_ARG2_RECORD_STOP = 7;
	public static final int MSG_ARG2_PLAY_STATE_PAUSE = 8;
	private static final int MSG_ARG2_PLAY_STATE_SEEK = 10;
	public static final int MSG_ARG2_PLAY_STATE_SLOW_NET_RATE = 11;
	public static final int MSG_ARG1_NET_RATE = 12;
	public static final int MSG_ARG2_PLAY_STATE_FIRSTPLAY = 13;
	public static final int MSG_ARG2_PLAY_STATE_BUFFER_START = 14;
	public static final int MSG_ARG2_PLAY_STATE_BUFFER_END = 15;
	public static final int MSG_ARG2_HEART_CONNECTION = 16;
	public static final int MSG_ARG2_DISABLE_SEEKBAR = 17;
	public static final int MSG_ARG2_ENABLE_SEEKBAR = 18;
	
	/**
	 * initPlayManagerThread clears this list and resets playUrlIndex to 0 before each new manager
	 * starts.
	 */
	public  ArrayList<PlayUrlData> playUrlList = new ArrayList<PlayUrlData>();
	public int playUrlIndex = 0;
	
	
	/**
	 * Seconds to wait in waitForHls; the value is clamped there before use.
	 */
	public int hls_timeStamp = 2; //默认2S timstamp
	public Object waitForHls = null;
	/**
	 * Blocks the calling thread on waitForHls for up to hls_timeStamp seconds. Values of 8 or more
	 * become 8 and values of 0 or less become 2, so 10 waits 8000 ms, 0 waits 2000 ms and 5 waits
	 * 5000 ms. notifyForHls ends the wait early.
	 */
	public void waitForHls()
	{
		LogUtils.DebugLog("hls PlayEngineManager waitForHls");
		if(hls_timeStamp >= 8)
			hls_timeStamp = 8;
		if(hls_timeStamp <= 0)
			hls_timeStamp = 2;
		ObjectUtils.WaitForTime(waitForHls, hls_timeStamp * 1000);
	}
	/**
	 * Wakes every thread parked in waitForHls on the same object.
	 */
	public void notifyForHls()
	{
		ObjectUtils.NotifyAll(waitForHls);
	}
	private int m_LocalFile = 0;
	/**
	 * Reads para, so SetPara must have run first.
	 */
	public boolean isFromSrvRadio()
	{
		return CommUtils.isFromSrvRadio(para.live_Channel_ID);	
	}
	
	/**
	 * Leaves para, messageHandler and heartPara null; SetPara must be called before anything that
	 * reads them.
	 */
	public PlaybackEngine()
	{
		
	}
	
	/**
	 * Resets the per-stream state, stores para and the UI handler, and copies channel details and
	 * the total-duration text. For recordings it also loads the recorded audio format. The static
	 * finish flags set here are shared by all instances.
	 */
	public void SetPara(PlayEngineData para, Handler hander_t)
	{
		getAddressbyName = 0;
		m_demandNeedData = demandNeedData;
		this.para=para;
    	m_playThreadFinish = 1;
    	m_decodeThreadFinish = 1;
    	m_dataThreadFinish = 1;
    	httpProtocol = 0;
    	mmsProtocol = 0;
    	rtspProtocol = 0;
    	rtmpProtocol = 0;
    	
    	m_audioMode = 0;
		m_url = this.para.url_t;
		messageHandler = hander_t;		
		
		
		m_channel_name = this.para.live_Channel_Name;
		m_channel_RecordPath = this.para.live_Channel_RecordPath;
		m_channel_enname = this.para.live_Channel_EnName;
		m_channel_ID = this.para.live_Channel_ID;
		m_demandTotalTime = 0;
    	recordFileDuration = 0;
		m_TotalDuration = this.para.duration;
		
    	// Record mode builds the file path from the channel record folder and the item's file
    	// name, and copies the audio format saved with the recording, so playback can be set up
    	// without parsing the file.
    	if (this.para.playType_t == PlayEngineData.RECORD_TYPE) //record mode
		 {
    		
    		m_record_FileFullPath = m_channel_RecordPath +"/"+this.para.recordItemBean.fileName;
    		m_record_AudioMode = this.para.recordItemBean.AudioMode;
		 	m_record_standardWmaTime = this.para.recordItemBean.standardWmaTime;
		 	m_record_AACCurrentTime = this.para.recordItemBean.aacCurTime;
	    	m_record_MP3CurrentTime = this.para.recordItemBean.mp3CurTime;
	    	m_record_RaCurrentTime = this.para.recordItemBean.raCurTime;
	    	
	    	
	    	// The saved format fields go through CommUtils.convert2int; InitAudio later reads
	    	// nChannels, nSamplesPerSec and wBitsPerSample.
	    	wFormatTag = CommUtils.convert2int(this.para.recordItemBean.wFormatTag);
	    	nChannels = CommUtils.convert2int(this.para.recordItemBean.nChannels);
	    	nSamplesPerSec = CommUtils.convert2int(this.para.recordItemBean.nSamplesPerSec);
	    	nAvgBytesPerSec = CommUtils.convert2int(this.para.recordItemBean.nAvgBytesPerSec);
	    	nBlockAlign = CommUtils.convert2int(this.para.recordItemBean.nBlockAlign);
	        wBitsPerSample = CommUtils.convert2int(this.para.recordItemBean.wBitsPerSample);
	        encoudOptPara = CommUtils.convert2int(this.para.recordItemBean.encoudOptPara);  
	        m_nChannels_decoder_t = this.para.recordItemBean.nChannels_decoder;
	        m_aacSample_Index = this.para.recordItemBean.aacSample_Index;
	        m_mp3RecordMtaint_t = this.para.recordItemBean.mp3Mtaint;
	        
	        m_haveTimeStamp_t = this.para.recordItemBean.haveTimeStamp;
	        recordFileDuration = this.para.recordItemBean.durationSec;
	        
	        
	        // A recorded .mp3 is then played as playType_t 1, with the file path as url_t and the
	        // total duration taken from durationSec, as the H:M:S that getCurTime reads. Note that
	        // para itself is changed here.
	        if (CommUtils.existIgnoreCase(m_record_FileFullPath, ".mp3"))
	        {
	        	int sec = this.para.recordItemBean.durationSec;
	        	// Example: durationSec 3725 gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 =
	        	// 5, so "1:2:5", which getCurTime turns back into 3725.
	        	m_TotalDuration = sec / 3600 + ":" + sec / 60 % 60 + ":" + sec % 60;
	        	this.para.playType_t = PlayEngineData.DEAMND_TYPE;
		    	this.para.url_t = m_record_FileFullPath;	
	        }
		 }
    	
    	// These clear at the end of every setup, whatever the play type.
    	current_error_type = 0;
    	m_capacity = 0;
	}

	/**
	 * Chooses INPUT_BUFFER_SIZE by network type before SetPara runs. mallocBytes uses that size
	 * only as a logging threshold.
	 */
	public PlaybackEngine(PlayEngineData para, Handler hander_t,Context context)
	{
		boolean wifi = CommUtils.isWifi(context);
		if(wifi)
		{
			INPUT_BUFFER_SIZE = 16000;
		}
		else
		{
			INPUT_BUFFER_SIZE = 8000;
		}
		playUrlList.clear();
		heartPara = new HeartParam();
		SetPara(para,hander_t);
	}
	/**
	 * Each call drops the old URL list and starts a fresh manager from the current m_persent, so
	 * callers should stop any running manager first, as Play does.
	 */
	private void initPlayManagerThread()
	{
		playUrlIndex = 0;
		playUrlList.clear();			
		playEngineManager = new PlayEngineManager(this, para, m_persent);
		playEngineManager.start();
	}
	/**
	 * With UseNewEngine set, this only stops, interrupts and drops the manager; a later Play or
	 * seek creates a new one. The older path resets the position, stops audio, raises every stop
	 * flag, cancels timers and any pending reconnect, and wakes threads waiting on keyToWaitString
	 * if paused.
	 */
	public void Stop()
	{
		if(UseNewEngine)
		{

				if(playEngineManager != null)
				{
					playEngineManager.Stop();
					playEngineManager.interrupt();
					playEngineManager = null;
				}
			return ;
		}
		LogUtils.DebugLog("playbackEngine Stop");

		m_persent = 0;
		m_currentTime = 0;
		StopSound();
		// Recording is stopped only while the data flag is still 0, meaning data was flowing.
		if(stopFlag == 0)
		{
			StopToRecord();
		}

		setLiveStopDecodePcm(true);
		CancelCurrentTimer();
		cancelReconnectDelay();
		stopRecordFlag = 1;
		if(m_pauseState)
		{
			synchronized(keyToWaitString)
			{
				keyToWaitString.notifyAll();
			}
		}
		
	}
	
	/**
	 * Returns true unconditionally here, so the verification-error branches in Play and Pause are
	 * not taken.
	 */
	public boolean verifyID()
	{		
		return true;
	}

	/**
	 * These codes go only to m_Backgroundhandler, so overlap with the public MSG_WHAT_* values,
	 * such as 1001 with MSG_WHAT_PLAY_DEMAND_TIME, causes no clash.
	 */
	private final int SEND_DISABLE = 1010;    	
	private final int SEND_ENABLE = 1011;  
	private final int STOP_TO_DECODE_AND_PCM = 1001; 
	private final int SEND_MSG_TOUI = 0;
	private final int STOP_FINISH_TOPLAY = 1;
	private final int GET_CURRENT_TIME = 2;
	private final int DEMAND_FINISH = 3;
	private final int STOP_FINISH_TOSEEKPLAY = 102;
	
	/**
	 * Each case checks the finish flags it needs and, once they are all 1, cancels the shared
	 * background timer so the poll stops, then restarts Play(m_persent). If the flags are not yet
	 * 1, the message is ignored and the next timer tick tries again.
	 */
	private Handler m_Backgroundhandler = new Handler()
    {
		@Override
    	public void  handleMessage(Message msg)
    	{
    		LogUtils.DebugLog("MeidaPlay m_Backgroundhandler "+msg.what);
    		switch (msg.what)
    		{
    		// Reports STOP only after both the connect and the demand-data threads have finished.
    		case SEND_MSG_TOUI:
    			if(connectMp3DataFinish == 1 && demandDataThreadFinish == 1)
    			{
    				if (m_BackgroundTimer != null){
	                    m_BackgroundTimer.cancel();
	                    m_BackgroundTimer=null;
	                }
    				DemandSendMsgToUI(MSG_WHAT_PLAY_DEMAND, MSG_ARG1_PLAY_STATE, MSG_ARG2_PLAY_STATE_STOP);
    			}
    			break;
    		case STOP_FINISH_TOPLAY:
    			LogUtils.DebugLog("playbackEngine STOP_FINISH_TOPLAY m_dataThreadFinish="+m_dataThreadFinish);
    			// Waits for all three worker flags. If stopPcm was raised in the meantime, it also
    			// drops any pending reconnect instead of replaying.
    			if(m_decodeThreadFinish == 1 && m_playThreadFinish == 1 && m_dataThreadFinish == 1)
    			{
    				if (m_BackgroundTimer != null){
	                    m_BackgroundTimer.cancel();
	                    m_BackgroundTimer=null;
	                }
					LogUtils.DebugLog("ReStart Play");
					if(stopPcm)
					{
						cancelReconnectDelay();
						return;
					}
					Play(m_persent);
    			}
    			break;
    		case STOP_FINISH_TOSEEKPLAY:
    			LogUtils.DebugLog("playbackEngine STOP_FINISH_TOSEEKPLAY m_dataThreadFinish="+m_dataThreadFinish);
    			// A seek restart needs only the data thread to be done.
    			if(m_dataThreadFinish == 1)
    			{
    				if (m_BackgroundTimer != null){
	                    m_BackgroundTimer.cancel();
	                    m_BackgroundTimer=null;
	                }
					LogUtils.DebugLog("ReStart Play");

					Play(m_persent);
    			}
    			break;
    		case STOP_TO_DECODE_AND_PCM:
    			LogUtils.DebugLog("playbackEngine STOP_TO_DECODE_AND_PCM m_playThreadFinish ="+m_playThreadFinish+"m_decodeThreadFinish = "+m_decodeThreadFinish);
    			if(m_decodeThreadFinish == 1 && m_playThreadFinish == 1 && m_dataThreadFinish == 1)
    			{
    				if (m_BackgroundTimer != null){
	                    m_BackgroundTimer.cancel();
	                    m_BackgroundTimer=null;
	                }    					

					Play(m_persent);    				
    			}
    			break;
    		case GET_CURRENT_TIME:

    			// One tick per second from beginStartTime; the counter advances only while
    			// m_playing is 1.
    			if(m_playing == 1)
    			{
    				m_currentTime ++;
    			}
    			if(sendStop)
    			{

    				// The counter is clamped to the file duration. With recordFileDuration 120, a
    				// tick reaching 121 reports (120, 120).
    				if(m_currentTime >= recordFileDuration)
    				{
    					m_currentTime = recordFileDuration;
    				}
    				
    				DemandSendMsgToUI(MSG_WHAT_PLAY_DEMAND_TIME, m_currentTime, recordFileDuration); 
    				
    				// For an RA recording the engine stops on its own when the counter reaches the
    				// file duration, and then reports finish.
    				if(m_audioMode == PlayEngineManager.RECORD_TYPE_RA)
    				{
	    				LogUtils.DebugLog("PlayEngineManager recordFileDuration:  "+recordFileDuration+" m_currentTime "+m_currentTime);

		    			if(m_currentTime == recordFileDuration)
		    			{
		    				Stop();
		    				SendPlayFinishState();
		    			}
    				}
    			}
    			break;
    		case DEMAND_FINISH:
				LogUtils.DebugLog("playbackEngine Finish :seekMP3Pos: "+seekMP3Pos+" demandMp3Len:"+demandMp3Len+"stopFlag: "+stopFlag);
				LogUtils.DebugLog("playbackEngine Finish :seekMP3Pos: "+seekMP3Pos+" demandMp3Len:"+demandMp3Len+"m_playing: "+m_playing);

				// The end of a demand stream stops data and decode, jumps the clock to the total
				// time, reports it, and marks that the PCM stop came from reaching the end.
				setLiveStopData(1);
				setLiveStopDecodePcm(true);
				m_currentTime = m_demandTotalTime;
				DemandSendMsgToUI(MSG_WHAT_PLAY_DEMAND, MSG_ARG1_CURRENT_TIME, m_currentTime);
		    	stopPcmByDemandFinish = 1;
    			break;
    		case SEND_DISABLE:
    			SendPlayState(MSG_ARG2_DISABLE_SEEKBAR);
    			break;
    		case SEND_ENABLE:
    			SendPlayState(MSG_ARG2_ENABLE_SEEKBAR);
    			break;
    		default:break;
    		}
    	}
    };	
	/**
	 * When UseNewEngine is set, recording starts on the manager if one exists, and m_recordFlag is
	 * then set either way.
	 */
	public void StartToRecord()
	{
		if(UseNewEngine)
		{
				if(playEngineManager != null)
				{
					playEngineManager.StartToRecord();
				}
		}
		m_recordFlag = 1;		
		LogUtils.DebugLog("StartToRecord m_recordFlag:"+m_recordFlag);
	}
	public void StopToRecord()
	{
		if(UseNewEngine)
		{
				if(playEngineManager != null)
				{
					playEngineManager.StopToRecord();
				}
		}
	}
	/**
	 * With UseNewEngine set, the answer comes only from the manager, so false is returned when no
	 * manager exists.
	 */
	public boolean Recording()
	{
		if(UseNewEngine)
		{
				if(playEngineManager != null)
				{
					return playEngineManager.isRecord();					
				}
			return false;
		}
		
		if(m_recordFlag == 1)
		{
			return true;
		}
		return false;
	}
    /**
     * The older seek path clears this, which turns off the time reports in the GET_CURRENT_TIME
     * tick.
     */
    private boolean sendStop = true;
	private int m_seekNoLength = 0;
	private int m_sendTotalTimeToUI = 0;
	/**
	 * With UseNewEngine set, the position is stored and forwarded to the running manager, or a new
	 * manager is started at that position if none exists. The older path stops playback, turns the
	 * fraction into a byte offset and polls until the data thread ends before replaying.
	 */
	public void seek(final double persent)
	{
		if(UseNewEngine)
		{
			m_persent = persent;
				if(playEngineManager != null)
				{
					playEngineManager.seek(persent);
				}
				else
				{
					initPlayManagerThread();
				}
			
			return ;
		}
		
		// Seeking to the current position while the play thread is still running does nothing.
		if(m_persent == persent && m_playThreadFinish == 0)
		{
			return;
		}
		sendStop = false;
		CancelCurrentTimer();
		// Seeking to the very end reports the total time and stops instead of replaying.
		if(persent == 1)
		{
			m_currentTime = m_demandTotalTime;
			DemandSendMsgToUI(MSG_WHAT_PLAY_DEMAND, MSG_ARG1_CURRENT_TIME, m_currentTime);
	    	stopPcmByDemandFinish = 1;
    		Stop();    	
			return;
		}
		Stop();
		m_persent = persent;

		if(demandMp3Len != -1)
		{
			// Example: demandMp3Len 1,000,000 and persent 0.25 give m_seekPos 250000, and also
			// seekMP3Pos.
			m_seekPos = (int) (demandMp3Len * m_persent);
			seekMP3Pos = m_seekPos;			
		}
		else
		{
			seekMP3Pos = 0;
			m_seekNoLength = 1;
			m_sendTotalTimeToUI = 1;	//时间需要更新

			// With the length still unknown (-1), a demand URL containing "sdcard" is treated as a
			// local file whose size supplies the length. A missing file reports
			// DEMAND_FILE_NOTFOUND and skips the restart.
			if(para.playType_t == PlayEngineData.DEAMND_TYPE && m_url.toLowerCase().indexOf("sdcard") >= 0)
			{
				m_LocalFile = 1;
				String downloadFile = m_url;
				File localFile = new File(downloadFile);
				if(localFile.exists() == false)
				{
					DemandSendMsgToUI(MSG_WHAT_PLAY_DEMAND, MSG_ARG1_PLAY_STATE, MSG_ARG2_DEMAND_FILE_NOTFOUND);
					return ;				
				}
				demandMp3Len = (int) localFile.length();
				m_seekPos = (int) (demandMp3Len * m_persent);
				seekMP3Pos = m_seekPos;
			}			
		}
		
		 StopToPlay(STOP_FINISH_TOSEEKPLAY);
	}
	/**
	 * Polls every 1000 ms, after a 1000 ms delay, until the decode, play and data threads have all
	 * finished; the handler then cancels this timer and calls Play.
	 */
	private void StopThreadToDecodeAndPcm()
	{
        TimerTask tasktime = new TimerTask(){  
            public void run(){  
            	Message message = new Message();
    			message.what = STOP_TO_DECODE_AND_PCM;
    			m_Backgroundhandler.sendMessage(message);
            }
        };
    	if (m_BackgroundTimer != null){
            m_BackgroundTimer.cancel();
            m_BackgroundTimer=null;
        }
        if (m_BackgroundTimer == null){
            m_BackgroundTimer = new Timer();
            m_BackgroundTimer.schedule(tasktime, 1000,1000);
        }		
	}
    
	/**
	 * Same poll as StopToPlay. pHandler uses it after the reconnect delay, so a reconnect waits
	 * only for the data thread before replaying.
	 */
	private void DisConnectToPlay()
	{
        
        TimerTask tasktime = new TimerTask(){  
            public void run(){  
            	Message message = new Message();
    			message.what = STOP_FINISH_TOSEEKPLAY;
    			m_Backgroundhandler.sendMessage(message);
            }
        };
    	if (m_BackgroundTimer != null){
            m_BackgroundTimer.cancel();
            m_BackgroundTimer=null;
        }
        if (m_BackgroundTimer == null){
            m_BackgroundTimer = new Timer();
            m_BackgroundTimer.schedule(tasktime, 1000,1000);
        }       
	}
	 /**
	  * Starts a 1000 ms poll that posts STOP_FINISH_TOSEEKPLAY. It replaces any earlier background
	  * poll, and it ends once the handler sees m_dataThreadFinish at 1.
	  */
	 private void StopToPlay(final int type)
		{
		 	

			
	        TimerTask tasktime = new TimerTask(){  
	            public void run(){  
	            	Message message = new Message();
	    			message.what = STOP_FINISH_TOSEEKPLAY;
	    			m_Backgroundhandler.sendMessage(message);
	            }
	        };
	    	if (m_BackgroundTimer != null){
	            m_BackgroundTimer.cancel();
	            m_BackgroundTimer=null;
	        }
	        if (m_BackgroundTimer == null){
	            m_BackgroundTimer = new Timer();
	            m_BackgroundTimer.schedule(tasktime, 1000,1000);
	        }       
		}
	
	 /**
	  * SetPara clears these protocol markers for each new stream.
	  */
	 public int httpProtocol = 0;   
	 public int mmsProtocol = 0;  
	 public int rtspProtocol = 0;
	 public int rtmpProtocol = 0;
	 private String currentAddress = "";
	private int stopRecordFlag = 0;
	private final int MAX_CAPACITY = 1024;
	private static ExecutorService dataThreadExecutor;
	private static int MaxPoolSize = 2;
	
    /**
     * Values up to 1024 are not reported. A larger value is sent to the UI and m_capacity starts
     * again from 0.
     */
    public void sendCapacityToUI(int capacity)
    {
		if(capacity > MAX_CAPACITY)
		{
			DemandSendMsgToUI(MSG_WHAT_PLAY_DEMAND, MSG_ARG1_CAPACITY, capacity);
			m_capacity = 0;
		}
	}
    
	/**
	 * The pool is static, made once with two threads at normal priority, and later calls return at
	 * once.
	 */
	private static void initDataThreadExecutor()
	{
		if(dataThreadExecutor != null)
		{
			return;
		}
		
		dataThreadExecutor = Executors.newFixedThreadPool(MaxPoolSize,new ThreadFactory(){

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setPriority(Thread.NORM_PRIORITY);
				return t;
			}
			
		});
	}
	
	public PlayEngineManager getPlayEngineManager() {
		return playEngineManager;
	}
	private PlayEngineManager playEngineManager;
	
	/**
	 * A fraction of 1 reports finish. Otherwise, with UseNewEngine set, any running manager is
	 * stopped first, CONNECTION and HEART_CONNECTION states are sent, and a new manager starts
	 * from persent. Without UseNewEngine, only m_persent changes.
	 */
	public int Play(double persent)
	{
		if(persent == 1)
    	{
	    	SendPlayFinishState();
    		return 0;
    	}
		m_persent = persent;

		if(UseNewEngine)
		{
			if(playEngineManager != null)
			{
				playEngineManager.Stop();
				playEngineManager.interrupt();
				playEngineManager = null;
			}
			
			if(!verifyID())
			{
				DemandSendMsgToUI(MSG_WHAT_PLAY_DEMAND, MSG_ARG1_PLAY_STATE, MSG_ARG2_PLAY_STATE_VERTIFYERROR);
				return 0;
			}
				// Both states go through DemandSendMsgToUI, which holds CONNECTION back while
				// m_Pause is set.
				DemandSendMsgToUI(MSG_WHAT_PLAY_DEMAND, MSG_ARG1_PLAY_STATE, MSG_ARG2_PLAY_STATE_CONNECTION);		
				
				DemandSendMsgToUI(MSG_WHAT_PLAY_DEMAND, MSG_ARG1_PLAY_STATE, MSG_ARG2_HEART_CONNECTION);		
				
				initPlayManagerThread();
		
			return 0;
		}
    	return 0;
	}
	/**
	 * Goes through m_Backgroundhandler, so the seekbar-enable state reaches the UI on the engine's
	 * thread.
	 */
	public void SendEnableSeekbar() {
		Message message = new Message();
		message.what = SEND_ENABLE;
		m_Backgroundhandler.sendMessage(message);
	}
	private Boolean m_pauseState = false;

	/**
	 * Acts only if either audio path was initialized, and it clears both flags, so a second call
	 * does nothing.
	 */
	private void StopSound()
	{
		if(iInitAudioFinish == 1 || iInitAudioRecordFinish == 1)
		{		
			m_playing = 0;
			if(m_audio != null){
				m_audio.pause();
				m_audio.stop();		

			}
			
            iInitAudioFinish = 0;
            iInitAudioRecordFinish = 0;
		}
	}
	private void PauseSound()
	{
		if(m_audio != null){
			m_audio.pause();
			m_audio.stop();		
		}
	}
	private void ResumeSound()
	{
		if(m_audio != null)
		{
			m_audio.play();
		}
	}
	/**
	 * Cancels both the one-second clock and the shared background poll, so no restart or tick is
	 * left pending.
	 */
	public void CancelCurrentTimer()
	{
        if (m_CurrentTimer != null){
        	m_CurrentTimer.cancel();
        	m_CurrentTimer=null;
        }
    	if (m_BackgroundTimer != null){
            m_BackgroundTimer.cancel();
            m_BackgroundTimer=null;
        }
	}
	
	private String keyToWaitString = "";
	private boolean m_Pause = false;
	private static int m_playThreadFinish = 1;
	/**
	 * m_Pause is stored before the manager is told, because DemandSendMsgToUI reads it to hold
	 * back connection, interaction, buffering and failed states while paused.
	 */
	public void Pause(boolean pauseState)
	{
		if(UseNewEngine)
		{
			if(!verifyID())
			{
				DemandSendMsgToUI(MSG_WHAT_PLAY_DEMAND, MSG_ARG1_PLAY_STATE, MSG_ARG2_PLAY_STATE_VERTIFYERROR);
				return;			
			}
			m_Pause = pauseState;
				if(playEngineManager != null)
				{
					if(pauseState)
						playEngineManager.Pause();
					else
						playEngineManager.Resume();
				}
			return;
		}

	}
	
	private final int TIMEOUTFORPCM = 5000;
	private int timeoutForPcm = 0;
	/**
	 * Whatever the argument, decode is always stopped and stopFlag is set to 1. Only stopPcm
	 * follows the argument, and the restart and reconnect paths check it to give up.
	 */
	private void setLiveStopDecodePcm(boolean stop)
	{
		stopPcm = stop;
		setLiveStopDecode(true);
		setLiveStopData(1);
		LogUtils.DebugLog("PlaybackEngine setLiveStopDecodePcm stopPcm="+stopPcm);
	}
	private void setLiveStopDecode(boolean stop)
	{		
		stopDecode = stop;
		LogUtils.DebugLog("PlaybackEngine setLiveStopDecode stopDecode="+stopDecode);
	}
	private void setLiveStopData(int stop)
	{		
		stopFlag = stop;
		LogUtils.DebugLog("PlaybackEngine setLiveStopData stopFlag="+stopFlag);
	}
	
	/**
	 * After release the field is nulled, so the next InitAudio builds a new track.
	 */
	private void ReleaseAudioTrack()
	{
		if(m_audio != null)
		{
			LogUtils.DebugLog("playback ReleaseAudioTrack");
			m_audio.release();
			m_audio = null;
		}		
	}
	
	/**
	 * Native entry points, bound from the internetradio-jni library by the static block below.
	 */
	private native void FreeMp3Decoder();	
	public native void InitMp3Decoder(int mode);
	public native int ResyncMp3Frame(byte[] bytes, int Size);	
	public native int mp3BufFull(int BUF_SIZE);
	public native int Bufferingframe(byte[] readBuf, int readsize);
	public native int GetContentLengthJNI(byte[] recByte);	
	public native byte[] decodeMp3Frame(int start, int length);
	public native int GetErrorPara();
	
    public native int InitMp3Pro(int mode);
	private native int mp3BufFullPro(int BUF_SIZE);	
	private native int BufferingframePro(byte[] readBuf, int readsize, int mp3Mtaint);	
	private native byte[] decodeMp3FramePro(int start, int length, int mp3Mtaint);
	public native void FreeMp3DecoderPro();
	public native byte[] decodeMp3FrameProNew(byte[] frameData, int len, int mp3Mtaint);
	public native byte[] decodeMp3FrameProNewEngine(byte[] frameData, int offset, int len, int mp3Mtaint);
	public native int ResyncID3Pos(byte[] data, int len);
	public native int GetTagLenFromFile(byte[] data);
	private int lastSourceDataLen = 0;
	public int sourceDataLen;
	public int m_demandFinish = 0;
	private float lastTime;
	private SolteTro_PcmBlock itemPcm = null;
	private int duration = 0;
	private int stopPcmByDemandFinish = 0;
	private int loop = 1;
	private int m_intSize = 0;

	public int wFormatTag;
    public int nChannels;
    public int nSamplesPerSec;
    public int nAvgBytesPerSec;
    public int nBlockAlign;
    public int wBitsPerSample;
    public int cbSize;
    public int encoudOptPara;
	private int seekMP3Pos = 0;
	private int m_seekPos = 0;
	private File mp3File = null;
	private Vector<SolteTro_PcmBlock>  iMP3BufBlocks  = new Vector<SolteTro_PcmBlock>();
	private int connectMp3DataFinish = 1;
	private int INPUT_BUFFER_SIZE = 16000 ;
	private int mp3FileReadDataLength = 0;
	private DataInputStream mp3Din = null;
	private int bufferingFirstMp3Data = 1;
	private int blockDecodeMp3 = 0;
	private int demandMp3Len = -1;
    public int bitrate_mp3 = 1;
    private int isPcmBuffering = 1;
    private String Domin;
    private String pathName;
    private String Host;
    private int port;
    private static int stopFlag = 1;
    private static boolean stopDecode = false;
    private static boolean stopPcm = false;
	/**
	 * connectMp3DataFinish is cleared before the thread starts, so SEND_MSG_TOUI keeps waiting
	 * until the thread sets it back to 1.
	 */
	private synchronized void RunConnectDemandMP3()
	{
		connectMp3DataFinish = 0;
		ConnectDemandMP3Thread thread = new ConnectDemandMP3Thread();
		thread.setName("connectdemandmp3");
		thread.start();		
	}
	private class ConnectDemandMP3Thread extends Thread
	{

		/**
		 * After ConnectDemandMP3 returns, both finish flags go to 1, which lets the SEND_MSG_TOUI
		 * and seek-restart polls go ahead.
		 */
		@Override
		public void run() {
			CommUtils.setThreadPriorityHigh();
			reConnectDemand = 0;
			ConnectDemandMP3();
			connectMp3DataFinish = 1;
			m_dataThreadFinish = 1;
			LogUtils.DebugLog("playback ConnectDemandMP3Thread m_dataThreadFinish = 1");
		}
		
	}

	private synchronized void ConnectDemandMP3()
	{
	}
	
    /**
     * The flag makes sure both MP3 decoders are freed only once per initialization.
     */
    public void FreeDecoder()
    {
            if(iInitMp3Decoder == 1)
            {
                FreeMp3Decoder();
                FreeMp3DecoderPro();
                iInitMp3Decoder = 0; 
            }    	
    }
    public int iInitMp3Decoder = 0;
    private int iInitAudioFinish = 0;
    private int gMaxPcmNums = 10;
    private int gMinBufNums = 10;
    private int gMinBufSize = 0;
    
 	public void setMinbufSize(int bufSize)
	{
    	gMinBufSize = bufSize;
	}
	public int getMinbufSize()
	{
		return gMinBufSize;
	}
	
    private Handler messageHandler = null;
	private int demandDataThreadFinish = 1;
    /**
     * The track format comes from the stream fields: nChannels 1 gives mono and anything else
     * stereo; wBitsPerSample 8 gives 8-bit and anything else 16-bit. The buffer is 10 times the
     * platform minimum, for example 3528 becomes 35280.
     */
    private void InitAudio()
    {
    	LogUtils.DebugLog("PlaybackEngine nChannels:"+nChannels+" nSamplesPerSec "+nSamplesPerSec);
		int channels = 0;
		int bitspersample = 0;
		if(nChannels == 1)
		{
			channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		}
		else
		{
			channels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}
		
		if(wBitsPerSample == 8)
		{
			bitspersample = AudioFormat.ENCODING_PCM_8BIT;
		}
		else
		{
			bitspersample = AudioFormat.ENCODING_PCM_16BIT;
		}
		int intSize = AudioTrack.getMinBufferSize(nSamplesPerSec,channels,bitspersample);
	    gMinBufSize = intSize;
		m_intSize = intSize;
		int minBufSize = intSize * gMinBufNums;
		
		// An existing track is kept, so a format change needs ReleaseAudioTrack first.
		if(m_audio == null)
		{
			m_audio = new AudioTrack(AudioManager.STREAM_MUSIC, nSamplesPerSec,channels, bitspersample, minBufSize,AudioTrack.MODE_STREAM);  
		}			
		
    }
    /**
     * Starts a one-second GET_CURRENT_TIME tick. CancelCurrentTimer runs first, which also cancels
     * any pending background restart poll.
     */
    public void beginStartTime()
    {

    	final int sec = 1000;

    	
        TimerTask tasktime = new TimerTask(){  
            public void run(){  
				CommUtils.setThreadPriorityHigh();
            	Message message = new Message();
    			message.what = GET_CURRENT_TIME;
    			m_Backgroundhandler.sendMessage(message);
            }
        };
    	CancelCurrentTimer();
        if (m_CurrentTimer == null){
        	m_CurrentTimer = new Timer();
        	m_CurrentTimer.schedule(tasktime, sec, sec);
        }

    }

    private int m_demandTotalTime = 0;
 	private int m_firstFramePos;  

 	public int m_demandNeedData = demandNeedData;
    /**
     * Parses m_TotalDuration as H:M:S into seconds. For example, "1:2:3" gives 3600 + 120 + 3 =
     * 3723. Null, empty, or fewer than three fields give 0.
     */
    public int getCurTime()  
    {  
    	int UIDuration = 0;  
        if(m_TotalDuration == null) return 0;
        if(m_TotalDuration.equals("")) return 0;
        String[] pTime = m_TotalDuration.split("\\:");
        if(pTime.length >= 3)
        {
        	int hours = CommUtils.convert2int(pTime[0]);
        	int min = CommUtils.convert2int(pTime[1]);
        	int sec = CommUtils.convert2int(pTime[2]);
        	
        	UIDuration = hours*3600+min*60+sec;
        }
        
        return UIDuration;  
    }
    
	private int reConnectDemand = 0;
	private int lastWhat = 0;
	private int lastarg1 = 0;
	private int lastarg2 = 0;
	public void SendPlayInfo(int arg1, int arg2)
    {
		DemandSendMsgToUI(MSG_WHAT_PLAY_INFO, arg1, arg2);
    }
    /**
     * For demand playback, the manager's whole time is sent as both the current and the total
     * time, so the UI shows the bar full before the finish state arrives.
     */
    public void SendPlayFinishState()
    {    
    	CancelCurrentTimer();
    		if(playEngineManager!= null && para.playType_t == PlayEngineData.DEAMND_TYPE)
    		{
    			DemandSendMsgToUI(MSG_WHAT_PLAY_DEMAND_TIME, playEngineManager.getDemandWholeTime(), playEngineManager.getDemandWholeTime());
    		}
			SendPlayState(MSG_ARG2_RECORD_FILE_FINISH);
    }
    public void SendPlayState(int playState)
    {    
	    DemandSendMsgToUI(MSG_WHAT_PLAY_DEMAND, MSG_ARG1_PLAY_STATE, playState);
    }    
    /**
     * Every UI message goes through here. An exact repeat of the last what/arg1/arg2 is dropped,
     * and messages held back while paused do not update that memory.
     */
    public void DemandSendMsgToUI(int what,int arg1,int arg2)
    {
    	
		if(lastWhat == what && lastarg1 == arg1 && lastarg2 == arg2)
		{
			return;
		}

    	if(m_Pause && (arg2 == MSG_ARG2_PLAY_STATE_CONNECTION 
    			|| arg2 == MSG_ARG2_PLAY_STATE_INTERACTION 
    				|| arg2 == MSG_ARG2_PLAY_STATE_BUFFERING
    					|| arg2 == MSG_ARG2_PLAY_STATE_FAILED
    					))
    	{
    		return;
    	}
    	lastWhat = what;
		lastarg1 = arg1;
		lastarg2 = arg2;
    	// Stop, finish and seek states also pause the audio track, and they zero the clock when
    	// nothing is playing.
    	if(what == MSG_WHAT_PLAY_DEMAND && arg1 == MSG_ARG1_PLAY_STATE && (arg2 == MSG_ARG2_RECORD_FILE_FINISH
    			|| arg2 == MSG_ARG2_PLAY_STATE_STOP || arg2== MSG_ARG2_PLAY_STATE_SEEK))
    	{
        	if(m_playing == 0)
        	{
        		m_currentTime = 0;
        	}
        	PauseSound();
    	}
		
		if(messageHandler != null)
		{
			Message msg = new Message();	
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			messageHandler.sendMessage(msg);
	    }
    } 
    
	/**
	 * Bypasses DemandSendMsgToUI, so it is never deduplicated and does not change the last-message
	 * memory.
	 */
	public void SendHeartParaToUI(HeartParam heartPara) {

		if(messageHandler != null)
		{
			Message msg = new Message();	
			msg.what = MSG_WHAT_PLAY_DEMAND;
			msg.arg1 = MSG_ARG1_PLAY_STATE;
			msg.arg2 = MSG_ARG2_PLAY_STATE_FIRSTPLAY;	// heart parameters attached as bundle
			Bundle bundle = new Bundle();
			bundle.putSerializable("HeartPara",heartPara);
			msg.setData(bundle);	
			messageHandler.sendMessage(msg);	
	    }
	}
	/**
	 * Skipped once PCM is stopped. Otherwise playback pauses and the UI is told PAUSE.
	 */
	private void DemandError()
    {		
    	if(stopPcm)
    	{
    		return;
    	}
    	Pause(true);
		DemandSendMsgToUI(MSG_WHAT_PLAY_DEMAND, MSG_ARG1_PLAY_STATE, MSG_ARG2_PLAY_STATE_PAUSE);
		LogUtils.DebugLog("playback send Stop To UI");
		reConnectDemand = 0;
    }
    /**
     * The size only decides whether to log; the full len is always allocated.
     */
    private byte[] mallocBytes(int len)
    {
    	if(len > INPUT_BUFFER_SIZE)
    	{
    		LogUtils.DebugLog("playback mallocBytes len ="+len);
    	}    	
    	return new byte[len];
    }

  	private String subAddressDemandString = "";
  	private int get_ID3_Pos = 0;
  	private int id3_pos = 0;
  	private static int m_dataThreadFinish = 1;
  	private static int m_decodeThreadFinish = 1;

	public native int GetMetaLen(byte [] CMD);
	public native int InitAAcFile(int wFormatTag,int channels, byte[] hdr, int hdrLen);
	public native int HttpGetPacketLen(byte[] data, int length); 



	/**
	 * The library loads once, when the class initializes, before any native method can be called.
	 */
	static
	{
		System.loadLibrary("internetradio-jni");
	}
	public native void audecNew();    
	public native int audecInit();  
	public native int audecInput(byte []input, int inputLen);
	public native int audecDecode();
	public native byte[] audecGetPCM(int rtnSz);
	
	public native int GetaudecState();
	
	public native byte  [] AnalysePayloadJNI(byte[] data, int offset, int packetLen);
	public native int   AnalyseFromHeaderJNI(byte[] data, int offset, int packetLen);
	private native byte[] AnalyseMp3Frame(int start, int length, int mp3Mtaint, int mark);
	
	private native int FindFrame();
	private native byte[] GetFrameData();
	private native int GetFrameLength();
	private native void ResetMp3Time();
	public native byte[] DecodeRecordMp3File(byte[] src, int packetlen, int readPacket, int offset);
	
	
    public native byte[] AnalyseAAcFrame(byte[] data, int offset, int packetLen);
	private native void FreeAAcDecoder();	
	public int m_audioMode = 0;
	public int m_shoutcastUrlIndex = 0;

	private int m_mp3Mtaint;
	public int m_capacity = 0;
	private int IsBuffering = 1;
	public long AACTimeStamp = 0;
	public long AACTimeLastStamp = 0;
	public int m_bufferTime = 0;
	public int timeStamp = -1;
	public int aacSample_Index;
	public int nChannels_decoder;
	
	public byte[] flvRealFile = null;
	
	public int iInitAACDecoder;
	private static int m_recordFlag = 0;

    
    /**
     * Frees the AAC decoder only while the flag is 1, then clears it.
     */
    public void freeAACDecoder()
    {
        if(iInitAACDecoder == 1)
        {
            FreeAAcDecoder();
            iInitAACDecoder = 0;   
        }
    	
    }
    /**
     * Maps an index to a sample rate in Hz: 4 gives 44100 and 11 gives 8000. Any index outside 0
     * to 11 gives 0.
     */
    int getSampleRate(int sampleRate_Index)

    {

            switch (sampleRate_Index)

            {

            case 0:

                return 96000;

            case 1:

                return 88200;

            case 2:

                return 64000;

            case 3:

                return 48000;

            case 4:

                return 44100;

            case 5:

                return 32000;

            case 6:

                return 24000;

            case 7:

                return 22050;

            case 8:

                return 16000;

            case 9:

                return 12000;

            case 10:

                return 11025;

            case 11:

                return 8000;
                
            default: return 0;

            }

    }
    public int m_durationTime;
    public int m_limitTime = 3;
    public void SetBufferTime(int time)
    {
    	m_limitTime = time;
    }

	public byte []wmaHeader = null;
	public int wmaHeaderLen = 0;
	public int packetLen;
	public int payloadLen;
	public int challengeLen;
	public int challenge2Len;
	public int checksumLen;
	public int m_packetNums;
	public int m_recordPacketLen;
	private int iInitWmaDec = 0;
	
	private int current_error_type = 0;
	private  String currentUrl = "";
	public int reconnectCount = 0;
	public final int MAXLIMITNUM = 40;
	private final int RECONNECT_DELAY_MESSAGE = 1;
	private final int RECONNECT_DELAY_TIME = 3000;
	/**
	 * Schedules a reconnect attempt 3000 ms later through pHandler. cancelReconnectDelay removes
	 * it if it is still pending.
	 */
	private void delayReconnect()
	{
		pHandler.sendEmptyMessageDelayed(RECONNECT_DELAY_MESSAGE, RECONNECT_DELAY_TIME);
	}
	/**
	 * Removes the pending reconnect message, if any, so the stop paths cannot be followed by a
	 * replay.
	 */
	private void cancelReconnectDelay()
	{
		pHandler.removeMessages(RECONNECT_DELAY_MESSAGE);
	}
	public native byte[] GetFlvStandardHeader(byte[] flvHandBuffer);
	private native int CloseRecordMp3File();
	public native byte[] GetHeaderObject();
	public native byte[] GetFileObject(int packets, int fileSize, int dura, int bitrate, int type);
	public native byte[] GetHeaderExtensionObject();
	public native byte[] GetHeaderExtendedContentDesObject();
	public native byte[] GetHeaderCodecListObject();
	public native byte[] GetStreamObject(byte[] wmaHeader, int len);
	public native byte[] GetDataObject(int numPackets,int packetLen);
	private final int RECONNECTLIVEMODE = 1000;
	private final int RECONNECTDEMANDMODE = 1001;
	public int wmaDecodeError = 0;
	public int aacDecodeError = 0;
	public int mp3DecodeError = 0;
	
	/**
	 * Runs on the engine's thread 3000 ms after delayReconnect. It gives up if stopPcm is set;
	 * otherwise it starts the poll that replays once the data thread ends.
	 */
	private Handler pHandler = new Handler()
	{
		public void  handleMessage(Message msg)
    	{
			LogUtils.DebugLog("RECONNECT_DELAY_MESSAGE");
    		switch(msg.what)
    		{
    		case RECONNECT_DELAY_MESSAGE:
    			LogUtils.DebugLog("PlaybackEngine pHandler stopPcm :="+stopPcm);
    			if(stopPcm)
    			{
    				cancelReconnectDelay();
    				return;
    			}
        		DisConnectToPlay();
            	break;
    		}
    		super.handleMessage(msg);
    	}
	};
	private int m_recordParaFlag = 0;
	public String myRecordFilePath;
	private FileOutputStream fosRecord = null;
	

	public int flvStandardTimeStamp = 0;


	public int mHourBegin, mMinuteBegin, mSecBegin;
	public int mHourlast, mMinutelast; 
	public   int  confirm_MediaFormat (byte [] dataBuffer){  
		
		return 	confirmMediaFormat(dataBuffer);
			
	}
	public int get_WmaDuration(byte[] dataBuffer) {
		return getWmaDuration(dataBuffer);
	
	}	
    public native int confirmMediaFormat(byte[]dataBuffer );  	
	private native int getWmaDuration(byte [] dataBuffer) ;  	

	/**
	 * Returns the position in "0123456789ABCDEF", so any other character gives -1.
	 */
	private byte charToByte(char c) { 
		return (byte) "0123456789ABCDEF".indexOf(c); 
	} 
	 /**
	  * Input is upper-cased first, then each pair of characters becomes one byte, high digit
	  * first: "1a" gives 0x1A. With an odd length the last character is ignored; null or empty
	  * gives null.
	  */
	 public byte[] hexStringToBytes(String hexString) { 
		if (hexString == null || hexString.equals("")) { 
		return null; 
		} 
		hexString = hexString.toUpperCase(); 
		int length = hexString.length() / 2; 
		char[] hexChars = hexString.toCharArray(); 
		byte[] d = new byte[length]; 
		for (int i = 0; i < length; i++) { 
		int pos = i * 2; 
		d[i] = (byte) (charToByte(hexChars[pos]) << 4 
		| charToByte(hexChars[pos + 1])); 
		} 
		return d; 
	} 
	 public String raAsfHeader = "";
	 public int raAsfHeaderLength = 0;
	 private int frameCount;
	 private int ulNumStreams;
	 private long m_demand_wmaPacketNums;
	 private long m_demand_wmaDuration;
	 private int m_demand_wmaBitrate;
	 private long m_demand_wmaFileSize;
	 private String rtmpTcUrl;
	 private String rtmpAppPath;
	 private String rtmpPlayPara;

	 /**
	  * A new formatter is built on each call, using the default locale and time zone.
	  */
	 public String getNowDate(){
		
		    Date nowTime = new Date();
		    SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		    return time.format(nowTime);
		    
	  }

	 /**
	  * Each input byte becomes a byte followed by 0x00, which is UTF-16LE for ASCII text, and the
	  * output ends with a two-byte zero terminator. The 1000 bytes hold the longest input, 499.
	  */
	 byte[] string_utf16 (byte[] pSrc, int pLen)

	 {

	         byte[] pDest;
	         
	         pDest = new byte[1000];
	         
	         int i = 0;
	         // A negative pLen skips the loop, so the output is just the terminator at index 0.
	         if (pLen > 499)
	             pLen = 499;
	         for (; i < pLen; i++)

	         {
	             pDest[i*2] = pSrc[i];
	             pDest[i * 2 + 1] = 0x0;
	         }
	         pDest[i * 2] = 0;
	         pDest[i * 2 + 1] = 0x0;

	         return pDest;
	     }	 
	  public native byte[]  stringutf16(byte [] pSrc, int pLen) ; 
	  public native byte[]  stringutf16f8(byte [] pSrc, int pLen, byte [] pSrc2, int pLen2) ; 
	  public native byte[]  SendCommand(byte [] buf, int offset, int len, int cmdid, int streamid, int accessmode); 
	  public native int  GetPacketLen(byte [] data); 
	
	 
	 public native int interpheader(byte[]data, int st, int len) ;	 

	 
	 public native void DealMMSHeader(byte[] data, int offset, int datalen);
	 public native byte[] GetMMSASFHeader(int packetLength);
	public native byte[] Get15SendString(byte[] data, int offset);
	public native byte[] Get33SendString(byte[] data, int offset);
	public native byte[] Get48SendString(byte[] data, int offset);

	 
	 
	 public native int getStrV(byte[] data, byte[] v_data, byte[] command);
	 public native void realChecksum(byte[] data, byte[] key, byte[] out); 
	 public native byte []Base64Decode(byte[] data);
	 public native byte []GetControl(byte[] data);
	 public native byte []GetControl0(byte[] data);
	 public native int Getstreamids();
	 public native byte []GetSessionID(byte[] data);
	 public native int get16M(byte[] data, int key);
	 public native byte []GetRtspPacket( byte[] buffer, int packetLength);
	 public native static int GetIntFromBytes(byte[] bytes);
	 public native int GetpHdr(byte[] data);
	 public int RtspHeaderLen;	
	 public native int DecodeRaData(byte[] data, int framelen, int sub);
	 public native byte[] GetRaPCM();
	 public native byte[] GetRaPacketData(byte[] data, int packetLength);
	 public native byte[] GetSetT(byte[] data);
	 public native byte[] GetSetT2(byte[] data);
	 public native void audecDelete();
	 
	 public native byte[] EncryptionBySo(byte[] bytes, int len);
	 
	 /**
	  * Reads four bytes little-endian: bytes 01 02 03 04 give 0x04030201. The caller must supply
	  * pOffset + 3 within the array.
	  */
	 public int get_32(byte[] pCmd, int pOffset) {
       int ret = pCmd[pOffset] & 0xFF;
       
       ret |= (pCmd[pOffset + 1] & 0xFF) << 8;
       
       ret |= (pCmd[pOffset +2 ] & 0xFF) << 16;
       
       ret |= (pCmd[pOffset + 3] & 0xFF) << 24;
       return ret;
   }  

	public native byte[] GetAMFConnection(String app, String url);
	public native byte[] GetHandShakeMsg();
	public native int GetRtmpServerData(byte[] tempBuffer);
	public native byte[] GetHandShakeServerData(byte[] buffer, byte[] mySendBuf);
	public native byte[] GetSendConnectionHeader();
	public native byte[] GetAMFConPart(byte[] data);
	public native byte[] GetAMFConPartHeader();
	public native byte[] GetAMFCreateStream();
	public native byte[] GetSendStreamHeader();
	public native byte[] GetSendServerBW();
	public native byte[] GetSendServerBWHeader();
	public native byte[] GetSendPing();
	public native byte[] GetSendPingHeader();
	public native byte[] GetSendPlay(String filePath);
	public native byte[] GetSendPlayHeader();
	public native byte[] GetSendPlayHeader2();
	public native byte[] GetRtmpAACPing(int diffTime);
	public int rtmpBodySize = 0;
	
	public native int getWmaPara(byte[] wmaHeader,int headerlen);
	public native int getWmaPacketLen(byte[] wmaHeader);

	
    private int m_record_Finish = 0;
    private long maxFileSize = 0;	
	public native void recordAudecInit(int wFormatTag,int nChannels1, int nSamplesPerSec1, int nAvgBytesPerSec1, int nBlockAlign1,int wBitsPerSample1, int encoudOptPara1);

	private int iInitAudioRecordFinish = 0; 
	public int PlayRecordPosotion = 0;
	private final int MAXPCMRECORDNUMS = 3;
	private int runPcmThread = 0;
	public long timeLongStamp = -1;
	public static int indexForgetByName = 0;
	
	public static byte[] GetHttpData(String ServiceName,String InputParam)
	{
		String url = "http://" + NetUtils.GetServerIPSync() + "/" + ServiceName;
	    
   		LogUtils.DebugLog("getIPbyServer url:"+url+" InputParam:"+InputParam);
		return NetUtils.getHttpDataUsePost(url, InputParam, 30*1000, 1);
    	   	
	}
	public int getAddressbyName = 0;
	/**
	 * Asks the service for the addresses of Domin and returns one of them, or "" when the request
	 * fails, the reply is empty, or parsing throws.
	 */
	public static String getIPbyServer(String Domin)
	{
		String ip = "";
		
		String para = CommUtils.GetCommonParameter();
		
		// The common parameters and the domain are encrypted together, and only the action and
		// format are sent outside that encrypted part.
		para = CommUtils.GetEncryptPara(para + "&dom="+ Domin);
		para = "action=getIpByDomain&" + para + "&format=json";

		byte[] data = GetHttpData("api/ServiceCenter.do",para);
		LogUtils.DebugLog("getIPbyServer Data:"+(data == null ? null : new String(data)));
		if(data != null && data.length > 0)
		{
        	try {
        		String json = EncodingUtils.getString(data,"utf-8");
   				JSONObject jo = new JSONObject(json);
  				String errcode = jo.getString("errcode");
  				// Only this errcode is accepted. The address comes from result[0].ip at position
  				// indexForgetByName; an index past the end throws inside the try block, so the
  				// result stays "".
  				if (errcode.equals("100000"))
  				{
  	  		        // 加载数据
  	  		        JSONArray array = JsonUtils.getJSONArray(jo,"result");
  	  		        if (array.length() > 0)
  	  		        {
  	  		        	JSONObject object =  array.getJSONObject(0);
  	  		        	array = JsonUtils.getJSONArray(object,"ip");
  	  		        	if (array.length() > 0)
  	  		        	{
  	  		        		ip = array.getString(indexForgetByName);
  	  		        	}
  	  		        }				
    			
  				}
  			} catch (Exception e) {
  				LogUtils.PST(e);
  			}
		}

		LogUtils.DebugLog("getIPbyServer end ip:"+ip);
		return ip;
		
	}
}
