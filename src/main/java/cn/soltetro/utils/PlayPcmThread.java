/*
 * Plays decoded PCM on an AudioTrack in its own thread: run pulls blocks from the
 * DataDecodeThread, writes them to the track, and reports first sound, play state, finish and
 * position back to the PlaybackEngine. Pause and Stop only set volatile flags, which the loop
 * reads on its next pass. A paused loop blocks on waitForPause until Resume or Stop notifies it.
 * initAudio must create the track first, because audioWrite does nothing while m_audio is null,
 * and position reports arrive through the track's marker callback.
 */
package cn.soltetro.utils;

import android.media.AudioTrack;

import cn.soltetro.bean.SolteTro_PcmBlock;

import java.util.Vector;

public class PlayPcmThread extends Thread {
	PlaybackEngine playbackEngine = null;
	private SolteTro_PcmBlock itemPcm = null;
	private DataDecodeThread decdodethread;
	public AudioTrack m_audio = null;
	
	/**
	 * Counts writes; computePcmBufSize rescales the buffer size on every tenth write up to the
	 * hundredth.
	 */
	private int loop = 1;
	private int gMaxPcmNums = 10;
	private volatile boolean stop = false;
	private boolean running;
	private volatile boolean pause = false;
	private int lastTime = -1; // 上一个显示播放时间
	/**
	 * Holds the two most recent blocks before they are cleared.
	 */
	private Vector<SolteTro_PcmBlock> iPcmBufsTmp = new Vector<SolteTro_PcmBlock>();
	private int m_minBufsize;
	/**
	 * Base size from setMinbufSize; m_minBufsize is scaled from it.
	 */
	private int m_minBufsizeTmp;

	private AudioTrack.OnPlaybackPositionUpdateListener playbackPositionUpdateListener;
	private Object waitForPause;
	private boolean playCalled;
	
	private long lastSendPlayingTime;
	
	public PlayPcmThread(PlaybackEngine playbackEngine,
			DataDecodeThread decodeThread) {
		this.playbackEngine = playbackEngine;
		this.decdodethread = decodeThread;
		waitForPause = new Object();
		loop = 1;
		gMaxPcmNums = 10;
	}

	public void Stop() {
		stop = true;
		ObjectUtils.NotifyAll(waitForPause);
	}

	public boolean isPause() {
		return pause;
	}
	
	public void Pause() {
		pause = true;
	}

	public void Resume() {
		pause = false;
		ObjectUtils.NotifyAll(waitForPause);
	}

	private SolteTro_PcmBlock getPcmBuffer() {
		itemPcm = decdodethread.getPcmBuffer();
		return itemPcm;
	}

	@Override
	public void run() {
		LogUtils.DebugLog("PlayPcmThread run begin " + this);
		running = true;
		CommUtils.setThreadPrioritySecHigh();
		while (!stop) {
			try {
				if (pause) {
					audioPause();
					LogUtils.DebugLog("PlayPcmThread run WaitPause begin");
					ObjectUtils.Wait(waitForPause);
					LogUtils.DebugLog("PlayPcmThread run WaitPause end");
					// 再次判断是否已经停止了应用程序，从而来判断是否可以在停止后播放
					if (!stop) {
						audioPlay();
					}
				} else {
					itemPcm = getPcmBuffer();
					if (itemPcm == null) {
						// No block is ready yet, so the loop retries at once without sleeping.
						continue;
					}

					if (itemPcm.lastBlock) {
						// A last block can still hold the decoder's remaining PCM.
						if (itemPcm.getLen() > 0) {
							audioWrite();
						}
						LogUtils.DebugLog(
								"PlayEngineManager PlayPcmThread finish.");
						playbackEngine.SendPlayFinishState();
						break;
					} else {
						// Once two blocks are held, the oldest is removed and cleared before the
						// new one is added, so the list stays at two.
						if (iPcmBufsTmp != null && iPcmBufsTmp.size() > 1) {
							SolteTro_PcmBlock itemPcmTmp = iPcmBufsTmp.get(0);
							if (iPcmBufsTmp.size() > 0) {
								iPcmBufsTmp.remove(0);
							}
							itemPcmTmp.clearBuf();
							itemPcmTmp = null;
						}
						iPcmBufsTmp.addElement(itemPcm);
						audioWrite();
					}
				}
			} catch (Exception e) {
			}
		}
		// Stops and releases the track however the loop ends, whether through Stop or after the
		// last block.
		audioPause();
		ReleaseAudioTrack();
		running = false;
		LogUtils.d("xxx", "PlayPcmThread run end " + this);

	}

	private void audioWrite() {
		if (m_audio != null) {
			
			//更新UI处于播放状态
			audioSendFirstPlay();
		
			long curTime = System.currentTimeMillis();
			// The playing state is sent at most once per second while writing.
			if(curTime - lastSendPlayingTime > 1000){
				lastSendPlayingTime = curTime;
				playbackEngine.SendPlayState(PlaybackEngine.MSG_ARG2_PLAY_STATE_PLAYING);
			}
			
			if (playbackEngine.para.playType_t != PlayEngineData.LIVE_TYPE) {
				// Keeps the marker no further than the current head; e.g. sourceDataLen 50000 with
				// the head at 48000 sets the marker at 48000.
				if (itemPcm.sourceDataLen > m_audio.getPlaybackHeadPosition()){
					itemPcm.sourceDataLen = m_audio.getPlaybackHeadPosition();
				}
				
				m_audio.setNotificationMarkerPosition(itemPcm.sourceDataLen);
			}

			m_audio.write(itemPcm.getPcmBuf(), 0, itemPcm.getLen());			
			playbackEngine.m_playing = 1;
			computePcmBufSize();
		}
	}
	
	private void audioSendFirstPlay() {
		if (!playCalled) {
			sendHeartToUI();
		}
		
		audioPlay();
	}
	
	
	private void markerReached(AudioTrack track ){
		if (m_audio == null) {
			LogUtils.DebugLog("audioWrite onMarkerReached m_audio is null");
			return ;
		}
		if (track == null) {
			LogUtils.DebugLog("audioWrite onMarkerReached track is null");
    		return ;
    	}
		int markPos = track.getNotificationMarkerPosition();
		if(decdodethread == null)
			return;
		
		int seekPos = decdodethread.getSeekPos();
		// Marker plus seek offset, divided by bitrate_mp3, gives whole seconds; e.g. (40000 +
		// 120000) / 16000 = 10.
		int curTime = (markPos + seekPos) / playbackEngine.bitrate_mp3;
		
		int totalTime = decdodethread.getDemandWholeTime();

		// Reports the time only when the second changes and playback is not paused. lastTime is
		// updated either way.
		if (curTime != lastTime && !pause) {
			// 同一秒内不返回播放位置
			playbackEngine.DemandSendMsgToUI(
					PlaybackEngine.MSG_WHAT_PLAY_DEMAND_TIME, curTime,
					totalTime);
		}
		lastTime = curTime;
	}
	
	public void initAudio(int streamMusic, int nSamplesPerSec,
			int channels, int bitspersample, int m_minBufSize, int modeStream) {
		// Releasing first leaves m_audio null, so each call builds a fresh track and listener.
		ReleaseAudioTrack();
		if (m_audio == null) {
			m_audio = new AudioTrack(streamMusic, nSamplesPerSec,
					channels, bitspersample, m_minBufSize, modeStream);
			playbackPositionUpdateListener = new AudioTrack.OnPlaybackPositionUpdateListener() {

				@Override
				public void onPeriodicNotification(AudioTrack track) {
				}

				@Override
				public void onMarkerReached(AudioTrack track) {
					// A failed position report is dropped rather than thrown out of the callback.
					try {
						markerReached(track);
					} catch (Exception e) {
					}
				}
			};
			m_audio.setPlaybackPositionUpdateListener(playbackPositionUpdateListener);
		}
	}
	
	private void ReleaseAudioTrack() {
		if (m_audio != null) {
			LogUtils.d("xxx", "AudioTrack release");
			m_audio.setPlaybackPositionUpdateListener(null);
			m_audio.release();
			m_audio = null;
		}
	}
	
	private void audioPlay() {
		if (m_audio != null && m_audio.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			// playCalled blocks repeated play() calls. audioPause clears it, so the next write
			// after a pause starts the track again and resends the heart parameters.
			if (!playCalled) {
				playCalled = true; // 防止播放函数被重复调用
				m_audio.play();
			}
		}
	}

	private void sendHeartToUI() {
		LogUtils.DebugLog("DataDecodeThread 第一次出声音");
		playbackEngine.SendHeartParaToUI(playbackEngine.heartPara);
	}

	private void audioPause() {
		if (m_audio != null
				&& m_audio.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			LogUtils.d("xxx", "AudioTrack pause");
			m_audio.pause();
			LogUtils.d("xxx", "AudioTrack stop");
			m_audio.stop();
			playCalled = false;
		}
	}
	
	public boolean isRunning() {
		return running;
	}

	/**
	 * Sets both base and current size; getMinbufSize returns the base, getPcmBufSize the scaled
	 * one.
	 */
	public void setMinbufSize(int m_minBufSize) {
		m_minBufsize = m_minBufSize;
		m_minBufsizeTmp = m_minBufSize;
	}

	public int getMinbufSize() {
		return m_minBufsizeTmp;
	}

	public int getPcmBufSize() {
		return m_minBufsize;
	}

	private int computePcmBufSize() {
		if (loop <= 100 && loop % 10 == 0) {
			
			// Sets the size to base*loop/10 and gMaxPcmNums to 10-loop/10, floored at 3; e.g. base
			// 8000 at loop 30 gives 24000 and 7. Sizes over 150000 are cut back two tenths at a
			// time, so base 40000 at loop 50 falls from 200000 to 144000.
			m_minBufsize = m_minBufsizeTmp * loop / 10;
			// 增加缩小gMaxPcmNums长度
			gMaxPcmNums = 10 - loop / 10;
			if (gMaxPcmNums <= 3) {
				gMaxPcmNums = 3;
			}
			// 避免m_minBufsize太大
			int tmploop = loop;
			while (m_minBufsize > 150000) {
				tmploop -= 2;
				m_minBufsize = m_minBufsizeTmp * tmploop / 10;
			}
			if (m_minBufsize <= 0) {
				m_minBufsize = m_minBufsizeTmp;
			}
		}
		loop++;
		return m_minBufsize;
	}

	public int getMaxPcmNums() {
		return gMaxPcmNums;
	}
}
