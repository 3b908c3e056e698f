/*
 * Buffers decoded PCM blocks between a decoding subclass and a PlayPcmThread: addPcmBuffer queues
 * blocks and counts queued bytes in limitPcmBuf, and getPcmBuffer, called by the play thread,
 * removes them in order. The play thread and its AudioTrack are created in the first addPcmBuffer
 * call that has enough data buffered, so InitAudioTrack runs only once a PlayPcmThread exists. The
 * two sides signal each other through waitForPcmObject when data is ready and waitgetPcmBuffer
 * when room is freed, while waitForPause holds the decoder during a pause. Stop sets the stop
 * flag, releases the play thread and wakes all three waiters.
 */
package cn.soltetro.utils;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import cn.soltetro.bean.SolteTro_PcmBlock;

import java.util.Vector;

/**
 * 数据解码线程抽象类
 */

@SuppressLint("HandlerLeak")
public abstract class DataDecodeThread extends Thread {
	/**
	 * Once true and the queue is empty, getPcmBuffer returns an empty last block instead of
	 * waiting.
	 */
	protected boolean decodeComplete = false;
	// pcm缓冲区的最大数量
	protected int gMaxPcmNums = 20;
	protected int m_minBufSize = 0;
	
	protected Vector<SolteTro_PcmBlock> iPcmBufs = new Vector<SolteTro_PcmBlock>();
	
	protected PlaybackEngine playbackEngine;
	protected PlayEngineData data;
	
	protected Object waitForPcmObject;// 有数据可以播放时解锁
	protected Object waitgetPcmBuffer;// 缓冲区已满时解锁
	//暂停事件
	protected boolean pause = false;
	protected Object waitForPause;
	//停止事件
	protected boolean stop = false;
	
	protected PlayPcmThread playThread;
	protected boolean decodeError = false;
	private static final int Default_MAX_BUFFER_TIME = 5; // 缓冲时间上限(秒)
	private static final int Default_MAX_BUFFER_TIME_Default = 10; // 缓冲区超过N秒数据时等待
	/**
	 * Bytes currently queued in iPcmBufs, raised by addPcmBuffer and lowered by getPcmBuffer under
	 * waitgetPcmBuffer.
	 */
	private long limitPcmBuf = 0;
	/**
	 * Makes the first starvation in getPcmBuffer leave m_limitTime unchanged.
	 */
	private boolean firstWait = true;
	
	protected PlayEngineManager playEngineManager = null;
	
	public DataDecodeThread(PlayEngineManager playEngineManager, PlaybackEngine playbackEngine, PlayEngineData data) {
		this.playbackEngine = playbackEngine;
		this.playEngineManager = playEngineManager;
		this.data = data;
		
		waitForPcmObject = new Object();
		waitgetPcmBuffer = new Object();
		waitForPause = new Object();
		waitAudioBufing = new Object();
		decodeError = false;
		limitPcmBuf = 0;
	}

	private boolean isLimitTime() {
		boolean ret = false;
		// Order matters: live streams are limited, HLS clears that, and a non-local demand URL
		// sets it again, so remote on-demand HLS is still limited.
		if (playbackEngine.para.playType_t == PlayEngineData.LIVE_TYPE) {
			ret = true;
		}
		if (playbackEngine.hls_flag == 1) {
			ret = false;
		}
		if (playbackEngine.para.playType_t == PlayEngineData.DEAMND_TYPE && !CommUtils.isLocalFile(playbackEngine.para.url_t)) {
			//非本地文件也要限定缓冲时间
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * 将pcm数据放入缓冲区
	 * @param itemPcm
	 */
	protected void addPcmBuffer(SolteTro_PcmBlock itemPcm) {
		// A last block is queued as it is. Any other block is handed to addPcmItem2Vector to be
		// queued. getPcmBuffer takes blocks and counts them off under the same lock.
		synchronized (waitgetPcmBuffer) {
			if (itemPcm.lastBlock) {
				iPcmBufs.add(itemPcm);
			} else {
				itemPcm.addPcmItem2Vector(iPcmBufs);
			}
			limitPcmBuf += itemPcm.getLen();
		}
		
		//根据声道数，采样率，采样位数计算每秒的数据量
		int bitPerSec = playbackEngine.nChannels * playbackEngine.wBitsPerSample * playbackEngine.nSamplesPerSec / 8;
		if (bitPerSec <= 0) {
			//如果数据错误采用默认值
			bitPerSec = 44100;
		}
		m_bitPerSec = bitPerSec;
		
		// With 176400 bytes per second, m_limitTime 3 and coefficient 1, playback starts once
		// 529200 bytes are queued; the last block, or a stream that isLimitTime excludes, starts
		// it at once.
		if (limitPcmBuf >= bitPerSec * playbackEngine.m_limitTime * playbackEngine.coefficient
				|| itemPcm.lastBlock || !isLimitTime()//不是要求的播放形式
		) {
    		if (playThread == null) {
    			
    			playbackEngine.SendPlayInfo(PlaybackEngine.MSG_ARG1_BITPERSEC, bitPerSec);
    			
    			// Without a sample rate no play thread is made, so a later call tries again.
    			if (playbackEngine.nSamplesPerSec == 0) {
    				return;
    			}
    			
    			//当缓冲区的数据长于_limitSize时，才启动PlayPcmThread
    			playThread = new PlayPcmThread(playbackEngine, this);
    			
    			// A Pause that arrived before the play thread existed is applied to it here.
    			if (pause) {
    				playThread.Pause();
    			}
    			
    			InitAudioTrack();
    			playThread.start();
    			LogUtils.DebugLog("MeidaPlay PlayPcmThread start");
    		}
    		
    		synchronized (waitgetPcmBuffer) {
	        	ObjectUtils.NotifyAll(waitForPcmObject);
			}
    	}
		// Above ten seconds of data, 1764000 bytes at 176400 per second, the decoder wakes the
		// consumer and waits up to one second for getPcmBuffer to free room.
		if (limitPcmBuf > bitPerSec * Default_MAX_BUFFER_TIME_Default) {
    		synchronized (waitgetPcmBuffer) {
    			ObjectUtils.NotifyAll(waitForPcmObject);
    		}
			ObjectUtils.WaitForTime(waitgetPcmBuffer, 1 * 1000);
		}
	}
	
	private int m_bitPerSec = 0;
	private Object waitAudioBufing;

	public void NotifyWaitForAudioBuffing() {
		synchronized (waitAudioBufing) {
        	ObjectUtils.NotifyAll(waitAudioBufing);
		}
	}

	/**
     * 获取总时间
     * @return int 返回类型
     */
    public abstract int getDemandWholeTime();
    
	/**
	 * True while the player is starved, so buffer start and buffer end are each sent once per
	 * starvation.
	 */
	private boolean buffer_heart = false;
	/**
	 * 从缓冲区取出pcm数据
	 * @return
	 */
	public synchronized SolteTro_PcmBlock getPcmBuffer() {
		SolteTro_PcmBlock ret = null;
		if (iPcmBufs.size() > 0) {
    		// Data is available, so the reconnect count resets, buffer end is sent once after a
    		// starvation, and the check timer is dropped.
    		playbackEngine.reconnectCount = 0;
			if (buffer_heart) {
				buffer_heart = false;
				playbackEngine.SendPlayState(PlaybackEngine.MSG_ARG2_PLAY_STATE_BUFFER_END);
			}
			
			if (playEngineManager.checkTimer != null){
				playEngineManager.checkTimer.cancel();
				playEngineManager.checkTimer = null;
			}
			try{
				synchronized (waitgetPcmBuffer) {
					ret = iPcmBufs.get(0);
					iPcmBufs.remove(0);
					limitPcmBuf -= ret.getLen();
				}

				if (playbackEngine.hls_flag == 1) {
					// When fewer than hls_timeStamp seconds of data remain, the engine is told
					// through notifyForHls; while m_bitPerSec is still 0 this holds only once no
					// bytes remain queued.
					if (limitPcmBuf <= m_bitPerSec * playbackEngine.hls_timeStamp) {
						playbackEngine.notifyForHls();
					}
				}
			}catch(Exception e){
				return ret;
			}
			// Wakes a decoder held in addPcmBuffer's one-second wait now that room was freed.
			synchronized (waitgetPcmBuffer) {
	            waitgetPcmBuffer.notifyAll();
			}
        }else if(decodeComplete){//解码完成并且所有数据已取完毕
    		// An empty block flagged lastBlock tells the play thread the stream has ended.
    		ret = new SolteTro_PcmBlock(0);
    		ret.lastBlock = true;
    		LogUtils.DebugLog("DataDecodeThread getPcmBuffer 最后一帧数据解码完成");
        }else{// 解码还没有完成但数据已读完，等待数据输入后再读
			// Buffering is sent on every empty read, but buffer start only once per starvation.
			playbackEngine.SendPlayState(PlaybackEngine.MSG_ARG2_PLAY_STATE_BUFFERING);
			if (!buffer_heart) {
				buffer_heart = true;
				playbackEngine.SendPlayState(PlaybackEngine.MSG_ARG2_PLAY_STATE_BUFFER_START);
			}
			
    		if (!pause) {
    			playEngineManager.noVoice_toRestart();
			}
        	// After waking, this call returns null, so the caller must ask again. The queue is
        	// checked again under the lock that addPcmBuffer notifies with, so a block queued
        	// since the check above is not waited past.
        	synchronized (waitForPcmObject) {
        		if (iPcmBufs.size() == 0) {
        			ObjectUtils.Wait(waitForPcmObject);//再此等待
        		}
        	}
        	// Each starvation after the first raises m_limitTime by two seconds up to five, which
        	// is the buffering time addPcmBuffer checks: 1 becomes 3, then 5, then stays 5.
        	if (firstWait) {
        		firstWait = false;
			} else {
				int newTime = playbackEngine.m_limitTime + 2;
	        	if (newTime > Default_MAX_BUFFER_TIME) {
					newTime = Default_MAX_BUFFER_TIME;
				}
	        	if (newTime != playbackEngine.m_limitTime) {
		        	Log("getArrayBuffer from m_limitTime: " + playbackEngine.m_limitTime + " -> " + newTime + 
		        			" limitSize: ");
		        	playbackEngine.m_limitTime = newTime;
		        	if (isLimitTime()) {
		        		if(playbackEngine != null)
		        			playbackEngine.SendPlayInfo(PlaybackEngine.MSG_ARG1_BUFFER_TIME_CHANGE, playbackEngine.m_limitTime);
					}
				}
			}
        }
		
		return ret;
	}
	
	//获取pos
	public abstract int getSeekPos();
		  
	
	/**
	 * 初始化audiotrack
	 */
	public void InitAudioTrack() {
		int channels = AudioFormat.CHANNEL_CONFIGURATION_INVALID;
		int bitspersample = AudioFormat.ENCODING_INVALID;
		// Any channel count other than 1 is treated as stereo, and any sample size other than 8
		// bits as 16-bit PCM.
		if (playbackEngine.nChannels == 1) {
			channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		} else {
			channels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}

		if (playbackEngine.wBitsPerSample == 8) {
			bitspersample = AudioFormat.ENCODING_PCM_8BIT;
		} else {
			bitspersample = AudioFormat.ENCODING_PCM_16BIT;
		}
		
		// The minimum buffer size for this format is shared with the play thread and the engine
		// and passed as the AudioTrack buffer size.
		int intSize = android.media.AudioTrack.getMinBufferSize(
				playbackEngine.nSamplesPerSec, channels, bitspersample);
		
    	playbackEngine.heartPara.audio_BitPerSample = playbackEngine.wBitsPerSample + ""; 
    	playbackEngine.heartPara.audio_Channels = playbackEngine.nChannels + "";
    	playbackEngine.heartPara.audio_SampleRate = playbackEngine.nSamplesPerSec + "";
		
		m_minBufSize = intSize;
		playThread.setMinbufSize(m_minBufSize);
		playbackEngine.setMinbufSize(intSize);
		
		if (playThread != null) {
			playThread.initAudio(AudioManager.STREAM_MUSIC, playbackEngine.nSamplesPerSec,
		            channels, bitspersample, m_minBufSize, AudioTrack.MODE_STREAM);
		}
	}
	
	/**
	 * 是否暂停播放
	 */
	public boolean isPause() {
		// Reports the play thread's state, so it is false before that thread exists even if Pause
		// was called.
		if (playThread != null) {
			return playThread.isPause();
		}
		return false;
	}
	
	/**
	 * 是否停止播放
	 */
	public boolean isStop() {
		return stop;
	}
	
	/**
	 * 暂停播放
	 */
	public void Pause() {
		pause = true;
		if (playThread != null) {
			playThread.Pause();
		}
	}
	
	/**
	 * 恢复播放
	 */
	public void Resume() {
		pause = false;
		if (playThread != null) {
			playThread.Resume();
		}

		// Wakes a decoder held in checkPauseAndWait.
		ObjectUtils.NotifyAll(waitForPause);
	}
	
    /**
     * 这个函数用来检查是否被设置了暂停事件，如果被设置了，则等待该事件
     */
    protected void checkPauseAndWait() {
    	if (pause) {
    		LogUtils.DebugLog("PlayEngineManager DecodeLiveAACThread checkPauseAndWait pause "
    	    		+ pause);
    		ObjectUtils.Wait(waitForPause);
    	}
    }
    
    /**
     * 释放所有资源
     */
    protected void release() {	
    	iPcmBufs.clear();
    	if (playThread != null) {
    		playThread.Stop();
    		playThread.interrupt();
    		playThread = null;
    	}
    }
    
	/**
	 * 停止解码所有线程
	 */
	public void Stop(){
		stop = true;
		release();
		
		// Waking every lock lets threads blocked in getPcmBuffer, addPcmBuffer or
		// checkPauseAndWait return and see stop.
		ObjectUtils.NotifyAll(waitForPcmObject);
		ObjectUtils.NotifyAll(waitgetPcmBuffer);
		ObjectUtils.NotifyAll(waitForPause);
	}
  
    /**
     * 出现解码错误后重启
     */
    protected void DecodeError() {
    	// Recovery is a full restart through the manager, not a retry in this thread.
    	playEngineManager.restart(true);
    }
    
	private void Log(String str) {
		if (LogUtils.LOG_ON) {
			LogUtils.d("soltetro", "DownloadMp3Thread " + str);
		}
	}
}
