/*
 * Runs one playback session on its own thread. Each pass of run() calls runTask, which picks
 * threads by data.playType_t (demand download, recorded file or live stream): a supply thread that
 * fetches data, a decode thread that plays it, and for live streams a record helper. run() then
 * blocks on waitForRestart until restart(), Stop() or the reconnect-delay handler wakes it, tears
 * the threads down, and loops so the next pass rebuilds them from the current seek. Pause, Resume,
 * Stop and seek are called from other threads and share the pause and stop flags and both lock
 * objects with run(). Live failures go through changeUrl, which schedules a restart after a
 * growing delay; the static ParserUrl and ProduceListData fill PlayEngineData with the candidate
 * URL and its parsed parts.
 */
package cn.soltetro.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.soltetro.bean.SolteTro_ItemPayload;
import cn.soltetro.protocol.PlayUrlData;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Both handlers are built with the no-argument Handler constructor, so they bind to the Looper of
 * the thread that constructs this object, not to this worker thread; start() then runs run().
 */
@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class PlayEngineManager extends Thread
{
	// Shared with the supply and decode threads; runTask and ParserUrl write url_t and the parsed
	// address fields into it.
	private PlayEngineData data;
	// Set only by Stop() and never cleared here, so once stopped, run() returns and this manager
	// cannot play again.
	private boolean stop = false;

	// The manager's own pause flag; newly built threads are started paused when it is set, and
	// isPause() prefers the decoder's state.
	private boolean pause = false;

	private PlaybackEngine playbackEngine;
	
	// Each thread field is rebuilt by runTask only when null, and run() nulls it after every
	// restart so the next pass creates a fresh one.
	private DataDecodeThread dataDecodeThread = null;
	
	private DataSupportBaseThread dataSupportThread = null;
	// Record helper for live streams only; runTask picks its class from the stream format and
	// passes it to the live supply thread.
	private DataRecordBaseThread dataRecordBaseThread = null;
	

	public static final int DOWNLOAD_TYPE_MP3 = 0;

	// Live data type that selects the WMA decoder and DataWmaRecord in runTask.
	private static final int WMA_FORMAT = 353;

	// These codes double as data types returned by the supply threads' getDataType and, for the
	// RECORD_ values, as results of getRecordDataType.
	public static final int LIVE_TYPE_MP3 = 1000;
	public static final int LIVE_TYPE_AAC = 1001;
	public static final int LIVE_TYPE_SHOUT = 1002;
	public static final int LIVE_TYPE_SHOUT_RECONNECT = 1003;
	public static final int LIVE_TYPE_RA = 1004;
	
	public static final int RECORD_TYPE_WMA = 1005;
	public static final int RECORD_TYPE_FLV = 1006;
	public static final int RECORD_TYPE_RA = 1007;
	
	public static final int LIVE_TYPE_PLS_RECONNECT = 1008;
	

	// Start position as a fraction of the total size; values of 1 or more are treated as finished
	// by seek() and the record branch of runTask, and restart(true) recomputes it from the decoder
	// position.
	private double seek;

	// The wish to record, which StartToRecord sets and StopToRecord clears; runTask starts
	// recording on a newly built record helper whenever it is set.
	private boolean isRecording = false;
	

	
	public static final int SOCKET_TIMEOUT = 15 * 1000;
	// A live stream paused longer than these 10 seconds is rebuilt on Resume instead of resumed.
	private int MAX_TIMEOUT = 10 * 1000;
	

	// Wall-clock milliseconds of the last Pause, compared with the resume time by Resume.
	private long pauseTime = 0;

	
	// While a decoder exists its own state wins; before runTask builds one or after run() drops
	// it, the manager flag is reported.
	public boolean isPause() {
		if (dataDecodeThread != null) {
			return dataDecodeThread.isPause();
		}
		return pause;
	}
	
	// Monitors used with ObjectUtils.Wait and NotifyAll; both are created in the constructor so
	// run() can synchronize on them from its first pass.
	private Object waitForRestart = null;
	private Object waitForPause = null;

	public void noVoice_toRestart() {
	}

	
	public static final int MsgWhatSENDSTOP = 100;
	public static final int MsgRestart = 101;
	// Counts MsgRestart messages; only every 15th one acts.
	public int m_ConnectNums = 0;
	// MsgWhatSENDSTOP tells the UI playback has stopped; Pause schedules it 15 seconds ahead and
	// Resume removes it, so a pause longer than 15 seconds shows as stopped. For MsgRestart,
	// messages one to 14 only count; the 15th resets the count to 0 and either restarts with the
	// position saved (restart(true)) or, while paused, cancels checkTimer.
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MsgWhatSENDSTOP: {
				playbackEngine.DemandSendMsgToUI(
						PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
						PlaybackEngine.MSG_ARG1_PLAY_STATE, 
						PlaybackEngine.MSG_ARG2_PLAY_STATE_STOP);
				break;
			}
			case MsgRestart: {
				m_ConnectNums ++;
				LogUtils.DebugLog("PlayEngineManager m_ConnectNums "+m_ConnectNums+"pause "+pause);
				if (m_ConnectNums >= 15) {
					m_ConnectNums = 0;
					if (!pause) {
						restart(true);
					}else {
						if (checkTimer != null) {
							checkTimer.cancel();
							checkTimer = null;
						}
					}
				}
				
				break;
			}
			}

		}

	};
	
	
	// Cancelled and cleared by Pause, by run() and by the 15th MsgRestart while paused; nothing in
	// this class schedules it.
	public Timer checkTimer = null;
	// Resets reconnectCount so the reconnect delay starts again from one second, records pauseTime
	// for Resume, and pauses the supply thread before the decoder. An active recording is finished
	// here and isRecording is cleared, so recording does not resume on its own.
	public void Pause() {
		pause = true;
		if (checkTimer != null) {
			checkTimer.cancel();
			checkTimer = null;
		}
		playbackEngine.reconnectCount = 0;
		pauseTime = System.currentTimeMillis();
		playbackEngine.SendPlayState(PlaybackEngine.MSG_ARG2_PLAY_STATE_PAUSE);
		if (dataSupportThread != null) {
			dataSupportThread.Pause();
		}
		if (dataDecodeThread != null) {
			dataDecodeThread.Pause();
		}
		if (isRecording)
		{
			StopToRecord();
		}
		// Removing first leaves only one pending stop message, timed from the latest Pause,
		// however often Pause is called.
		mHandler.removeMessages(MsgWhatSENDSTOP);
		mHandler.sendEmptyMessageDelayed(MsgWhatSENDSTOP, 15 * 1000);
	}

	// May return null between a restart and the next runTask pass.
	public  DataDecodeThread getDecodeThread(){
		return dataDecodeThread;		
	}
	
	// Wakes run() if it is blocked in the pause wait, and drops the stop message the pause
	// scheduled. A live stream paused for more than
	// MAX_TIMEOUT is rebuilt through restart(false), because its buffered data would be stale; its
	// threads are not resumed.
	public void Resume() {
		pause = false;
		mHandler.removeMessages(MsgWhatSENDSTOP);
		playbackEngine.reconnectCount = 0;
		playbackEngine.SendPlayState(PlaybackEngine.MSG_ARG2_PLAY_STATE_BUFFERING);
		ObjectUtils.NotifyAll(waitForPause);
		// Example: paused 12 s, 12000 > 10000, so the UI is told stop then reconnecting and run()
		// rebuilds the stream; paused 8 s, the existing threads are resumed below.
		if (data.playType_t == PlayEngineData.LIVE_TYPE
				&& System.currentTimeMillis() - pauseTime > MAX_TIMEOUT) {
			playbackEngine.DemandSendMsgToUI(
					PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
					PlaybackEngine.MSG_ARG1_PLAY_STATE, 
					PlaybackEngine.MSG_ARG2_PLAY_STATE_STOP);
			playbackEngine.DemandSendMsgToUI(
					PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
					PlaybackEngine.MSG_ARG1_PLAY_STATE, 
					PlaybackEngine.MSG_ARG2_HEART_CONNECTION);
			restart(false);
			return;
		}
		
		// Decoder resumes before the supply thread, the reverse of the order in Pause.
		if (dataDecodeThread != null) {
			dataDecodeThread.Resume();
		}
		if (dataSupportThread != null) {
			dataSupportThread.Resume();
		}
	}

	@SuppressLint("DefaultLocale")
	public PlayEngineManager(PlaybackEngine playbackEngine, PlayEngineData data, double seek) {
		this.data= data;
		if(playbackEngine == null){
			this.playbackEngine = new PlaybackEngine();
		}else{
			this.playbackEngine = playbackEngine;
		}

		this.seek = seek;
		waitForRestart = new Object();
		waitForPause = new Object();
	}


	@Override
	public void run() {

		// Priority, the timer and the engine's duration and packet counters are reset once per
		// run(), not on each restart.
		CommUtils.setThreadPriorityHigh();
		if (checkTimer!=null) {
			checkTimer.cancel();
			checkTimer = null;
		}
		playbackEngine.m_durationTime = 0;
		playbackEngine.m_packetNums = 0;

		// One iteration per start or restart; the loop ends only through the stop check.
		while (true) {
			// The stop check comes after the pause wait, so Stop() must notify waitForPause as
			// well or this thread would stay blocked. Both flags are read under the lock that
			// Resume and Stop notify with, so neither is missed.
			synchronized (waitForPause) {
				if (pause && !stop) {
					ObjectUtils.Wait(waitForPause);
				}
			}
			if (stop) {
				return;
			}
			try {
				runTask();

				// Blocks until restart(), Stop() or a reconnect delay notifies waitForRestart, unless
				// runTask or another thread has stopped already. The threads are then discarded so
				// the next runTask builds fresh ones.
				synchronized (waitForRestart) {
					if (!stop) {
						ObjectUtils.Wait(waitForRestart);
					}
				}
				// Each thread is stopped and its field nulled so the null checks in the next
				// runTask create new threads at the current seek.
				if (dataDecodeThread != null) {
					dataDecodeThread.Stop();
					dataDecodeThread = null;
				}
				if (dataSupportThread != null) {
					dataSupportThread.Stop();
					LogUtils.DebugLog("PlayEngineManager Stop and Restart");
					dataSupportThread = null;
				}
				if (dataDecodeThread != null) {
					dataDecodeThread.Stop();
					dataDecodeThread = null;
				}
				if (dataSupportThread != null) {
					dataSupportThread.Stop();
					LogUtils.DebugLog("playEngineManager Stop by playEngineManager");
					dataSupportThread = null;
				}

				// A recording in progress is finished on every restart, which also clears
				// isRecording.
				if (isRecording)
				{
					StopToRecord();
				}
				// Dropping the helper lets the next live pass build one that matches the format
				// the new source reports.
				if (dataRecordBaseThread != null)
				{
					dataRecordBaseThread = null;
				}

				// Clears a reconnect message still pending from changeUrl so it cannot trigger a
				// second restart of the threads just rebuilt.
				cancelReconnectDelay();
			} catch (Exception e) {
			}

		}
	}
	// Stores the stream descriptors on the engine's heartPara, which the live branch logs at its
	// end.
	private void setHeartPara(String protocol,String container,String audio_Content){
		playbackEngine.heartPara.protocol = protocol;
		playbackEngine.heartPara.container = container;
		playbackEngine.heartPara.audio_Content = audio_Content;
		
	}
	// Builds whatever threads are missing for the current play type and returns without waiting;
	// run() then blocks until a restart. Threads that are still non-null are reused, so calling it
	// again does not start duplicates.
	public void runTask() {

		LogUtils.DebugLog("PlayEngineManager run begin data.playType_t "
				+ data.playType_t);

		playbackEngine.errorType = 0;

		switch (data.playType_t) {
		case PlayEngineData.DEAMND_TYPE: {
			int ret = 0;

			// The supply thread is started first, paused if the manager is paused, with the saved
			// seek so the download begins at that fraction.
			if (dataSupportThread == null) {
				dataSupportThread = new DownloadMp3Thread(playbackEngine, data);
				((DownloadMp3Thread) dataSupportThread).setSeek(seek);
				if (pause) {
					dataSupportThread.Pause();
				}
				dataSupportThread.start();
			}
			ret = dataSupportThread.getDataType();
			LogUtils.DebugLog("PlayEngineManager ret " + ret);

			// A nonzero data type is reported as unsupported; Pause then Stop set both flags, so
			// after return run() skips its wait, tears down and exits at its stop check.
			if (ret != 0) {
				playbackEngine.DemandSendMsgToUI(
						PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
						PlaybackEngine.MSG_ARG1_PLAY_STATE,
						PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT);
				Pause();
				Stop();
				return;
			}
			// The heart protocol is "local" or "http" depending on whether CommUtils.isLocalFile
			// accepts url_t.
			if (CommUtils.isLocalFile(data.url_t)) {
				setHeartPara("local", "mp3",
						"mp3");
			} else {
				setHeartPara("http", "mp3",
						"mp3");
			}
			// The decoder is created only after the supply thread has reported a usable data type.
			if (dataDecodeThread == null) {
				dataDecodeThread = new DecodeMp3Thread(this,
						playbackEngine, data);
				if (pause) {
					dataDecodeThread.Pause();
				}
				dataDecodeThread.start();
			}
		}
			break;
 		case PlayEngineData.RECORD_TYPE: {
			// A position at or past the end sends the finish state without opening the file; since
			// Stop is not called, run() stays in its wait until seek() or Stop() wakes it.
			if (seek >= 1) {
				Pause();
				playbackEngine.SendPlayFinishState();
				return;
			}
			// The file header picks the reader thread; -1 from getRecordDataType falls to the
			// unsupported branch below.
			int type = getRecordDataType();
			LogUtils.DebugLog("PlayEngineManager playbackEngine.m_record_FileFullPath "
					+ playbackEngine.m_record_FileFullPath);
			String protocol = "local";
			String container = "";
			String audio_Content = "";
			// A Stop during file probing leaves without starting any thread.
			if (stop)
				break;
			if (dataSupportThread == null) {
				LogUtils.DebugLog("PlayEngineManager type " + type + " seek "
						+ seek);
				if (type == RECORD_TYPE_WMA) {
					container = "asf";
					dataSupportThread = new WmaRecordThread(
							playbackEngine, data);
					((WmaRecordThread)dataSupportThread).setSeek(seek);
					dataSupportThread.start();
				} else if (type == RECORD_TYPE_FLV) {
					container = "flv";
					dataSupportThread = new FlvRecordThread(
							playbackEngine, data);
					((FlvRecordThread)dataSupportThread).setSeek(seek);
					dataSupportThread.start();
				} else if (type == RECORD_TYPE_RA) {
					container = "ra";
					dataSupportThread = new RARecordThread(
							playbackEngine, data);
					((RARecordThread)dataSupportThread).setSeek(seek);
					dataSupportThread.start();
				} else {
					playbackEngine.DemandSendMsgToUI(
							PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
							PlaybackEngine.MSG_ARG1_PLAY_STATE,
							PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT);
					Pause();
					Stop();
					return;
				}
			}

			// The reader reports the stored stream format, which picks the decoder; the protocol
			// is always "local" and container is set only when the reader was built in this pass.
			int format = dataSupportThread.getDataType();
			LogUtils.DebugLog("PlayEngineManager bf format "
							+ format);
			switch (format) 
			{
				case PlayEngineManager.RECORD_TYPE_WMA:
					LogUtils.DebugLog("PlayEngineManager Record Wma");
					audio_Content = "wma";
					setHeartPara(protocol,
	                						container, audio_Content);
	                				if(dataDecodeThread == null){
	                					dataDecodeThread = 
	                									new DecodeWmaThread(this, playbackEngine, data);
	                					dataDecodeThread.start();
	                				}
					break;
				case PlayEngineManager.LIVE_TYPE_MP3:
					LogUtils.DebugLog(
							"PlayEngineManager LIVE_TYPE_MP3");
					audio_Content = "mp3";
					setHeartPara(protocol, container,
							audio_Content);
					if (dataDecodeThread == null) {
						dataDecodeThread = new DecodeLiveMp3Thread(
								this, playbackEngine, data);
						dataDecodeThread.start();
					}
					break;
				case PlayEngineManager.LIVE_TYPE_AAC:
					LogUtils.DebugLog(
							"PlayEngineManager LIVE_TYPE_AAC");
					audio_Content = "aac";
					setHeartPara(protocol, container,
							audio_Content);
					if (dataDecodeThread == null) {
						dataDecodeThread = new DecodeLiveAACThread(
								this, playbackEngine, data);
						dataDecodeThread.start();
					}
					break;
				case PlayEngineManager.RECORD_TYPE_RA:
					LogUtils.DebugLog("PlayEngineManager RECORD_TYPE_RA");
					audio_Content = "ra";
					setHeartPara(protocol,
	                						container, audio_Content);
	                				if(dataDecodeThread == null){
	                					dataDecodeThread = 
	                									new DecodeLiveRAThread(this, playbackEngine, data);
	                					dataDecodeThread.start();
	                				}
	                				break;
				// Any format without a decoder here is reported as unsupported and ends the
				// session.
				default:
					playbackEngine.DemandSendMsgToUI(
							PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
							PlaybackEngine.MSG_ARG1_PLAY_STATE,
							PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT);
					Pause();
					Stop();
					return;
			}

			LogUtils.DebugLog("PlayEngineManager protocol "
					+ protocol + "container " + container
					+ "audio_Content " + audio_Content);

		}
			break;
		// ProduceListData builds the candidate list and returns its first URL; an empty result
		// means a source lacked a scheme.
		case PlayEngineData.LIVE_TYPE: {
			data.url_t = ProduceListData(playbackEngine, data);
			if (data.url_t == null || data.url_t.length() <= 0) {
				playbackEngine.DemandSendMsgToUI(
						PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
						PlaybackEngine.MSG_ARG1_PLAY_STATE,
						PlaybackEngine.MSG_ARG2_PLAY_URL_ERROR);

				return;
			}

			// ParserUrl has told the UI of a bad URL; no supply thread is built from it.
			if (ParserUrl(playbackEngine, data, data.url_t, "") < 0) {
				return;
			}

			LogUtils.DebugLog("PlayEngineManager data.m_protocol "
					+ data.m_protocol + " dataSupportThread " + dataSupportThread);
			// The loop repeats only for LIVE_TYPE_SHOUT_RECONNECT, which replaces the supply
			// thread and continues; every other format breaks out after one pass.
			while (true) {
				if (stop) {
					return;
				}
				if (dataSupportThread == null) {
					dataSupportThread = new DataSupportLiveThread(
							playbackEngine, data);
					dataSupportThread.start();
				}
				int format = dataSupportThread.getDataType();
				LogUtils.DebugLog("PlayEngineManager bf format "
						+ format);
				if (format < 0) {
					// Unsupported is fatal. Any other negative type is treated as a bad source and starts
					// the next URL after the reconnect delay.
					if (format == PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT) {
						playbackEngine.DemandSendMsgToUI(
								PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
								PlaybackEngine.MSG_ARG1_PLAY_STATE,
								PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT);
						Pause();
						Stop();
						return;
					}

					// changeUrl schedules a restart after the reconnect delay; returning lets
					// run() wait for it.
					changeUrl();

					return;
				}

				switch (format) {
				case PlayEngineManager.WMA_FORMAT:
					LogUtils.DebugLog(
							"PlayEngineManager WMA_FORMAT isRecording "
									+ isRecording);
					if (dataDecodeThread == null) {
						dataDecodeThread = new DecodeWmaThread(this,
								playbackEngine, data);
						dataDecodeThread.start();
					}
					// The record helper is built once per pass; if recording was requested its
					// file is created at once, and setRecordThread hands it to the supply thread.
					if (dataRecordBaseThread == null) {
						dataRecordBaseThread = new DataWmaRecord(
								playbackEngine, data);
						if (isRecording)
						{
							StartToRecord();
						}
					}

					((DataSupportLiveThread) dataSupportThread)
							.setRecordThread(dataRecordBaseThread);
					break;
				case PlayEngineManager.LIVE_TYPE_MP3:
					LogUtils.DebugLog(
							"PlayEngineManager LIVE_TYPE_MP3");
					if (dataDecodeThread == null) {
						dataDecodeThread = new DecodeLiveMp3Thread(
								this, playbackEngine, data);
						dataDecodeThread.start();
					}
					if (dataRecordBaseThread == null) {
						dataRecordBaseThread = new DataFlvRecord(
								playbackEngine, data);
						if (isRecording)
						{
							StartToRecord();
						}
					}

					((DataSupportLiveThread) dataSupportThread)
							.setRecordThread(dataRecordBaseThread);
					break;
				case PlayEngineManager.LIVE_TYPE_AAC:
					LogUtils.DebugLog(
							"PlayEngineManager LIVE_TYPE_AAC");
					if (dataDecodeThread == null) {
						dataDecodeThread = new DecodeLiveAACThread(
								this, playbackEngine, data);
						dataDecodeThread.start();
					}
					if (dataRecordBaseThread == null) {
						dataRecordBaseThread = new DataFlvRecord(
								playbackEngine, data);
						if (isRecording)
						{
							StartToRecord();
						}
					}

					((DataSupportLiveThread) dataSupportThread)
							.setRecordThread(dataRecordBaseThread);
					break;
				case PlayEngineManager.LIVE_TYPE_SHOUT:
					LogUtils.DebugLog(
							"PlayEngineManager LIVE_TYPE_SHOUT");
					if (dataDecodeThread == null) {
						dataDecodeThread = new DecodeMp3Thread(this,
								playbackEngine, data);
						// As in the demand branch, this decoder starts paused when the manager is
						// paused.
						if (pause) {
							dataDecodeThread.Pause();
						}
						dataDecodeThread.start();
					}
					if (dataRecordBaseThread == null) {
						dataRecordBaseThread = new DataMp3Record(
								playbackEngine, data);
						if (isRecording)
						{
							StartToRecord();
						}
					}

					((DataSupportLiveThread) dataSupportThread)
							.setRecordThread(dataRecordBaseThread);
					break;
				// The supply thread is dropped and the address re-parsed from m_shoutcastUrl, with
				// m_host passed through as the host; continue then builds a new supply thread for
				// it.
				case PlayEngineManager.LIVE_TYPE_SHOUT_RECONNECT:
					if (dataSupportThread != null) {
						dataSupportThread.Stop();
						LogUtils.DebugLog("PlayEngineManager Stop by playEngineManager");
						dataSupportThread = null;
					}
					ParserUrl(playbackEngine, data,
							data.m_shoutcastUrl, data.m_host);
					continue;

				case PlayEngineManager.LIVE_TYPE_RA:
					LogUtils.DebugLog("PlayEngineManager LIVE_TYPE_RA");
					if (dataDecodeThread == null) {
						dataDecodeThread = new DecodeLiveRAThread(this,
								playbackEngine, data);
						dataDecodeThread.start();
					}
					if (dataRecordBaseThread == null) {
						dataRecordBaseThread = new DataRARecord(
								playbackEngine, data);
						if (isRecording)
						{
							StartToRecord();
						}
					}

					((DataSupportLiveThread) dataSupportThread)
							.setRecordThread(dataRecordBaseThread);
					break;
				default:
					playbackEngine.DemandSendMsgToUI(
							PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
							PlaybackEngine.MSG_ARG1_PLAY_STATE,
							PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT);
					Pause();
					Stop();
					return;
				}

				break;
			}

			LogUtils.DebugLog("PlayEngineManager protocol "
					+ playbackEngine.heartPara.protocol + "container "
					+ playbackEngine.heartPara.container + "audio_Content "
					+ playbackEngine.heartPara.audio_Content);
		}
			break;
		// Unknown play types end the session as unsupported.
		default: {
			playbackEngine.DemandSendMsgToUI(
					PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
					PlaybackEngine.MSG_ARG1_PLAY_STATE,
					PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT);
			Pause();
			Stop();
			return;
		}

		}
	}

	// With autoSaveSeek on a demand download, the download is stopped and the resume fraction
	// recomputed from the decoder position plus the engine's sourceDataLen. Example: total
	// 1,000,000 bytes, seek position 400,000, sourceDataLen 100,000 gives 0.5, plus 0.001 is
	// 0.501; a ratio of 0.9995 becomes 1.0005 and sends the finish state. In all cases
	// waitForRestart is then notified so run() rebuilds from seek.
	public void restart(boolean autoSaveSeek) {
		if (autoSaveSeek && dataDecodeThread != null
				&& dataSupportThread != null
				&& dataSupportThread instanceof DownloadMp3Thread) {
			DownloadMp3Thread t = (DownloadMp3Thread) dataSupportThread;
			t.Stop();
			if (t.getTotalSize() > 0) {
				int curPos = dataDecodeThread.getSeekPos()
						+ playbackEngine.sourceDataLen;
				seek = (curPos) / (double) t.getTotalSize();
				seek += 0.001;
				if (seek >= 1) {
					playbackEngine.SendPlayFinishState();
				}
			}
		}
		ObjectUtils.NotifyAll(waitForRestart);
	}

	
		
	// Reflects only the manager flag set by Stop().
	public boolean isStop(){
		return stop;
	}
	
	
	// The flag is set first so a record helper built later in runTask also starts recording;
	// createFile runs now only if a helper exists, which happens only for live streams.
	public void StartToRecord(){
    	isRecording = true;
    	
		LogUtils.DebugLog("PlayEngineManager StartToRecord dataRecordBaseThread "
				+ dataRecordBaseThread);
    	if(dataRecordBaseThread != null){
    		LogUtils.DebugLog("PlayEngineManager StartToRecord createFile()");
    		dataRecordBaseThread.createFile();
    	}
    }
	// Reports the helper's own state, not the isRecording flag.
	public boolean isRecord() {
		if (dataRecordBaseThread != null) {
			return dataRecordBaseThread.isRecord();
		} else {
			return false;
		}
	}
	// The UI gets the record-stop message even when no helper exists.
	public void StopToRecord(){
		isRecording = false;
   		if(dataRecordBaseThread != null){
    		LogUtils.DebugLog("PlayEngineManager StopToRecord produceFile()");
    		dataRecordBaseThread.produceFile();
    	}
   		playbackEngine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_RECORD_STATE, 
   				PlaybackEngine.MSG_ARG2_RECORD_STOP);
    }
	// The stop flag is set before both monitors are notified so run() sees it when it wakes and
	// returns. Threads are stopped and interrupted but their fields stay set; run()'s teardown
	// nulls them.
	public void Stop() {
		stop = true;
		if (dataDecodeThread != null) {
			dataDecodeThread.Stop();
			dataDecodeThread.interrupt();
		}
		if (dataSupportThread != null) {
			dataSupportThread.Stop();
			dataSupportThread.interrupt();
		}

		ObjectUtils.NotifyAll(waitForRestart);
		ObjectUtils.NotifyAll(waitForPause);
		playbackEngine.SendPlayState(PlaybackEngine.MSG_ARG2_PLAY_STATE_STOP);
	}

	// A target of 1 or more pauses and reports finished. Otherwise both threads are stopped, and
	// only the demand and record types store the new fraction and request a restart so run()
	// rebuilds at that position.
	public void seek(double seek) {
		LogUtils.DebugLog("PlayEngineManager seek到新的下载位置 " + seek);

		if (seek >= 1) {
			Pause();
			playbackEngine.SendPlayFinishState();
			return;
		}

		if (dataDecodeThread != null) {
			dataDecodeThread.Stop();
		}

		if (dataSupportThread != null) {
			dataSupportThread.Stop();
		}

		if (data.playType_t == PlayEngineData.DEAMND_TYPE) {
			this.seek = seek;
			restart(false);
		}

		if (data.playType_t == PlayEngineData.RECORD_TYPE) {
			this.seek = seek;
			restart(false);
		}
	}

	// Total play time comes from the decoder, and only for demand playback; otherwise 0.
	public int getDemandWholeTime() {
		if (dataDecodeThread == null) {
			return 0;
		}

		if (data.playType_t == PlayEngineData.DEAMND_TYPE)
			return dataDecodeThread.getDemandWholeTime();
		else {
			return 0;
		}
	}

	// Casts the supply thread according to the play type; live streams and a missing supply thread
	// give 0.
	public int getTotalSize() {
		if (dataSupportThread == null) {
			return 0;
		}
		if (data.playType_t == PlayEngineData.DEAMND_TYPE)
			return ((DataSupportDemandThread) dataSupportThread).getTotalSize();
		else if (data.playType_t == PlayEngineData.RECORD_TYPE) {
			return ((DataSupportRecordFileThread) dataSupportThread)
					.getTotalSize();
		}
		return 0;
	}

	// Only demand playback reports a position; otherwise 0.
	public int getSeekPos() {
		if (dataSupportThread == null) {
			return 0;
		}

		if (data.playType_t == PlayEngineData.DEAMND_TYPE)
			return ((DataSupportDemandThread)dataSupportThread).getSeekPos();
		else {
			return 0;
		}
	}

	// Returns the supply thread's next payload, or null if none exists. A negative errorcode makes
	// a live stream switch source through changeUrl, while other types send the code to the UI as
	// the play state and end the session; the payload is still returned so the caller sees the
	// error.
	public SolteTro_ItemPayload getBuffer(int size) {
		if (dataSupportThread != null) {

			SolteTro_ItemPayload db = dataSupportThread.getBuffer(size);
			if(db!=null&&db.errorcode<0){
					if (data.playType_t == PlayEngineData.LIVE_TYPE) {
						changeUrl();
					} else {
	
						playbackEngine.DemandSendMsgToUI(
								PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
								PlaybackEngine.MSG_ARG1_PLAY_STATE,
								db.errorcode);
						Pause();
						Stop();
					}
			}
			return db;
		}
		return null;
	}
	// The decoder is stopped and dropped, the supply thread is asked to changeProtocol and then
	// dropped, and any pending reconnect is cancelled before a new one is scheduled, so at most
	// one is ever pending.
	private void changeUrl() {
		if (dataDecodeThread != null) {
			dataDecodeThread.Stop();
			dataDecodeThread = null;
		}
		if (dataSupportThread != null) {
			
			dataSupportThread.changeProtocol();
			
			LogUtils.DebugLog("PlayEngineManager RECONNECT Url "
					+ data.url_t);

			dataSupportThread.Stop();
			LogUtils.DebugLog("playEngineManager Stop by playEngineManager");
				dataSupportThread = null;
		}

		cancelReconnectDelay();
		delayReconnect();
	}

	// What on pHandler; the message carries no data.
	private final int RECONNECT_DELAY_MESSAGE = 0x1;
	public static final int MaxDelayTime = 30;

	// Reconnect delay grows as 2^reconnectCount seconds, capped at MaxDelayTime.
	private void delayReconnect() {
		// Example: reconnectCount 0 gives 1 s, 3 gives 8 s, 4 gives 16 s, and 5 or more gives
		// MaxDelayTime, 30 s. The UI is sent the delay in seconds before the message is queued.
		long delayTime = 2;
		if (playbackEngine.reconnectCount < 5) {
			delayTime = (long) Math.pow(2, playbackEngine.reconnectCount);
		} else {
			delayTime = PlayEngineManager.MaxDelayTime;
		}
		if (delayTime > PlayEngineManager.MaxDelayTime) {
			delayTime = PlayEngineManager.MaxDelayTime;
		}

		playbackEngine.SendPlayInfo(
				PlaybackEngine.MSG_ARG1_REPEAT_CONNECT, (int) delayTime);

		pHandler.sendEmptyMessageDelayed(
				RECONNECT_DELAY_MESSAGE, delayTime * 1000);
	}
	private void cancelReconnectDelay() {
		
		
		pHandler.removeMessages(RECONNECT_DELAY_MESSAGE);
	}

	// On the delayed message, requests a plain restart unless the session has stopped in the
	// meantime.
	private Handler pHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtils.DebugLog(
							"PlayEngineManager RECONNECT_DELAY_MESSAGE +stop "
									+ stop);
			switch (msg.what) {

			case RECONNECT_DELAY_MESSAGE: {

				if (stop) {
					cancelReconnectDelay();
					return;
				} else {
					restart(false);
				}

			}
				break;
			}
			super.handleMessage(msg);
		}

	};

	// Splits url into scheme, authority and path, and writes them into data. The host keeps any
	// port while the address drops it. Success returns 0; every failure tells the UI of a URL
	// error and returns an engine error code. Example: scheme rtsp, authority srv and path a/b
	// give port 80, then 554.
	@SuppressLint("DefaultLocale")
	public static int ParserUrl(PlaybackEngine playbackEngine,
			 PlayEngineData data, String url,
			String Host) {
		// Reset on every parse; only rtmp raises it to 1.5.
		playbackEngine.coefficient = 1;
		int icount = 0;
		icount = url.indexOf("://");
		// A missing scheme, or a URL starting with "://", is rejected.
		if (icount <= 0)
		{
			playbackEngine.DemandSendMsgToUI(
					PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
					PlaybackEngine.MSG_ARG1_PLAY_STATE,
					PlaybackEngine.MSG_ARG2_PLAY_URL_ERROR);
			

			return playbackEngine.URL_FROMAT_ERROR;
		}
		data.m_protocol = url.substring(0, icount);
		// Rejects a URL with nothing after the scheme separator.
		if (icount + 3 >= url.length()) {
			playbackEngine.DemandSendMsgToUI(
					PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
					PlaybackEngine.MSG_ARG1_PLAY_STATE,
					PlaybackEngine.MSG_ARG2_PLAY_URL_ERROR);

			return playbackEngine.URL_FROMAT_ERROR;
		}
		String urladderss = url.substring(icount + 3, url.length());
		
		
		int port = 80;
		String address = "";
		String host = "";
		String path = "";
		boolean isPortGiven = false;
		
		
			// The first slash separates authority from path; a port in the authority must parse as
			// a number, or CONVERT_TYPE_ERROR is returned.
			icount = urladderss.indexOf("/");
			if (icount >= 0) {
				address = urladderss.substring(0, icount);
				host = address;
				int pcount = address.indexOf(":");
				if (pcount >= 0) {
					isPortGiven = true;
					try {
						port = CommUtils.convert2int(address.substring(pcount + 1,
								address.length()));
					} catch (Exception e) {
						playbackEngine.DemandSendMsgToUI(
								PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
								PlaybackEngine.MSG_ARG1_PLAY_STATE,
								PlaybackEngine.MSG_ARG2_PLAY_URL_ERROR);

						return playbackEngine.CONVERT_TYPE_ERROR;
					}
					address = address.substring(0, pcount);
					path = urladderss.substring(icount + 1, urladderss.length());
				} else {
					path = urladderss.substring(icount + 1, urladderss.length());
				}
			} else {
				// Without a slash the whole remainder is the host and the path stays empty; a
				// colon still splits off a port.
				icount = urladderss.indexOf(":");
				host = urladderss;
				LogUtils.DebugLog("PlayEngineManager icount " + icount);
				if (icount >= 0) {
					address = urladderss.substring(0, icount);
					String urladderss1 = urladderss.substring(icount + 1, urladderss.length());
					LogUtils.DebugLog("PlayEngineManager urladderss1 "
							+ urladderss1);
					
					icount = urladderss1.indexOf("/");
					if (icount >= 0) {
						isPortGiven = true;
						try {
							port = CommUtils.convert2int(urladderss1.substring
									(0, icount));
						} catch (Exception e) {
							playbackEngine.DemandSendMsgToUI(
									PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
									PlaybackEngine.MSG_ARG1_PLAY_STATE,
									PlaybackEngine.MSG_ARG2_PLAY_URL_ERROR);
							return playbackEngine.CONVERT_TYPE_ERROR;
						}
						path = urladderss1.substring(icount + 1,
								urladderss1.length());
					} else {
						isPortGiven = true;
						try {
							port = CommUtils.convert2int(urladderss1);
							LogUtils.DebugLog("PlayEngineManager port "+port);
						} catch (Exception e) {
							playbackEngine.DemandSendMsgToUI(
									PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
									PlaybackEngine.MSG_ARG1_PLAY_STATE,
									PlaybackEngine.MSG_ARG2_PLAY_URL_ERROR);
							return playbackEngine.CONVERT_TYPE_ERROR;
						}
					}
				} else {
					address = urladderss;
				}
			}

		

		// A non-empty Host argument overrides the derived host; the shoutcast reconnect passes the
		// previous m_host this way.
		if (TextUtils.isEmpty(Host)) {
			data.m_host = host;
		} else {
			data.m_host = Host;
		}
		// For a "localhost" address data.m_address is left as it was.
		if (!CommUtils.equalsIgnoreCase(address, "localhost")) {
			data.m_address = address;
		}
		// The port is stored as text, so the defaults below test for "80": mms gets 1755 and rtsp
		// 554, even when 80 was given explicitly; rtmp checks isPortGiven instead and keeps any
		// given port.
		data.m_port = port + "";
		data.m_path = path;
		LogUtils.DebugLog("PlayEngineManager data.m_host "
				+ data.m_host + "data.m_port " + data.m_port
				+ "data.m_path " + data.m_path + " m_address "
				+ data.m_address);

		if (data.m_protocol.toLowerCase().equals("mms")) {
			if (data.m_port.equals("80")) {
				data.m_port = "1755";
			}
		} else if (data.m_protocol.toLowerCase().equals("rtsp")) {
			if (data.m_port.equals("80")) {
				data.m_port = "554";
			}
		} else if (data.m_protocol.toLowerCase().equals("rtmp")) {

			playbackEngine.coefficient = 1.5;
			if (!isPortGiven) {
				data.m_port = "1935";
			}

			String playPara = "";
			String appPath = "";
			String tcUrl = "";
			int count = 0;
			// Splits data.url_t, not the url argument, at its last slash: tcUrl keeps that slash
			// and playPara is what follows. The app path is the first path segment with its slash,
			// so a path of live/stream gives appPath live/.
			count = data.url_t.lastIndexOf("/");
			if (count <= 0)
				return playbackEngine.URL_FROMAT_ERROR;
			tcUrl = data.url_t.substring(0, count + 1);
			playPara = data.url_t.substring(count + 1, data.url_t.length());
			count = data.m_path.indexOf("/");
			if (count > 0) {
				appPath = data.m_path.substring(0, count + 1);
			} else {
				appPath = data.m_path;
			}
			data.m_appPath = appPath;
			data.m_tcUrl = tcUrl;
			data.m_playPara = playPara;
		} else if (data.m_protocol.toLowerCase().equals("http")) {
		} else {
			// Schemes other than mms, rtsp, rtmp and http are rejected.
			playbackEngine.DemandSendMsgToUI(
					PlaybackEngine.MSG_WHAT_PLAY_DEMAND,
					PlaybackEngine.MSG_ARG1_PLAY_STATE,
					PlaybackEngine.MSG_ARG2_PLAY_URL_ERROR);
			return playbackEngine.URL_FROMAT_ERROR;
		}
		return 0;
	}

	// The first 16 bytes go to confirm_MediaFormat, whose result 10 selects WMA and 11 FLV.
	// Otherwise the file is reopened as text, and a first line containing "RA=1" selects RA. Any
	// other content or exception returns -1.
	private int getRecordDataType() {
		FileInputStream fis = null;
		BufferedReader readerFile = null;
		try {
			fis = new FileInputStream(playbackEngine.m_record_FileFullPath);
			DataInputStream din = new DataInputStream(fis);
			byte guid[] = new byte[16];
			din.read(guid);
			int audioMode = playbackEngine.confirm_MediaFormat(guid);
			LogUtils.DebugLog(
							"PlayEngineManager audioMode = " + audioMode);
			if (audioMode == 10) {
				return RECORD_TYPE_WMA;
			}
			if (audioMode == 11) {
				return RECORD_TYPE_FLV;
			}

			InputStreamReader read;

			read = new InputStreamReader(new FileInputStream(
					playbackEngine.m_record_FileFullPath));
			readerFile = new BufferedReader(read);
			String tempString = readerFile.readLine();
			if (null != tempString) {
				if (tempString.indexOf("RA=1") >= 0) {
					return RECORD_TYPE_RA;
				}
			}

		} catch (Exception e) {
			LogUtils.PST(e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (readerFile != null) {
					readerFile.close();
				}
			} catch (Exception e) {
				LogUtils.PST(e);
			}
		}
		return -1;
	}
	
	// A missing or empty list in data becomes a one-entry list holding url_t. Candidates are
	// appended to playbackEngine.playUrlList; that list is not cleared here. A source without a
	// scheme returns an empty string at once, which runTask reports as a URL error. The first
	// entry of the engine list is returned, or url_t when the list is empty.
	public static String ProduceListData(PlaybackEngine playbackEngine,
			PlayEngineData data){
		if (data.playUrlList == null
				|| data.playUrlList.size() == 0) {
			data.playUrlList = new ArrayList<PlayUrlData>();
			PlayUrlData tempurlData = new PlayUrlData();
			tempurlData.url = data.url_t;
			data.playUrlList.add(tempurlData);
		}
		LogUtils.DebugLog("changeurl data.playUrlList.size() "
				+ data.playUrlList.size());
		// Grouped by source, each source expands to its own scheme first, then the alternatives:
		// http to http, mms, rtsp; mms to mms, http, rtsp; rtsp to rtsp, http, mms; an rtmp source
		// adds three rtmp entries.
		if (data.m_OrderByProtocol) {
			for (int i = 0; i < data.playUrlList.size(); i++) {
				PlayUrlData tempdata = data.playUrlList.get(i);
				int icount = tempdata.url.indexOf("://");
				if (icount <= 0)
				{
					return "";
				}
				String m_protocol = tempdata.url.substring(0, icount);
				String urladderss = tempdata.url.substring(icount + 3,
						tempdata.url.length());
				if (CommUtils.existIgnoreCase(m_protocol, "http")) {
					PlayUrlData tempurlData = new PlayUrlData();
					tempurlData.url = "http://" + urladderss;
					tempurlData.fluency = tempdata.fluency;
					playbackEngine.playUrlList.add(tempurlData);
					
					tempurlData = new PlayUrlData();
					tempurlData.url = "mms://" + urladderss;
					tempurlData.fluency = tempdata.fluency;
					playbackEngine.playUrlList.add(tempurlData);
					
					tempurlData = new PlayUrlData();
					tempurlData.url = "rtsp://" + urladderss;
					tempurlData.fluency = tempdata.fluency;
					playbackEngine.playUrlList.add(tempurlData);
				} else if (CommUtils.existIgnoreCase(m_protocol,
						"mms")) {
					PlayUrlData tempurlData = new PlayUrlData();
					tempurlData.url = "mms://" + urladderss;
					tempurlData.fluency = tempdata.fluency;
					playbackEngine.playUrlList.add(tempurlData);
					
					tempurlData = new PlayUrlData();
					tempurlData.url = "http://" + urladderss;
					tempurlData.fluency = tempdata.fluency;
					playbackEngine.playUrlList.add(tempurlData);
					
					tempurlData = new PlayUrlData();
					tempurlData.url = "rtsp://" + urladderss;
					tempurlData.fluency = tempdata.fluency;
					playbackEngine.playUrlList.add(tempurlData);
					
				} else if (CommUtils.existIgnoreCase(m_protocol,
						"rtsp")) {
					PlayUrlData tempurlData = new PlayUrlData();
					tempurlData.url = "rtsp://" + urladderss;
					tempurlData.fluency = tempdata.fluency;
					playbackEngine.playUrlList.add(tempurlData);

					tempurlData = new PlayUrlData();
					tempurlData.url = "http://" + urladderss;
					tempurlData.fluency = tempdata.fluency;
					playbackEngine.playUrlList.add(tempurlData);
					
					tempurlData = new PlayUrlData();
					tempurlData.url = "mms://" + urladderss;
					tempurlData.fluency = tempdata.fluency;
					playbackEngine.playUrlList.add(tempurlData);
					
				} else if (CommUtils.existIgnoreCase(m_protocol,
						"rtmp")) {

					PlayUrlData tempurlData = new PlayUrlData();
					tempurlData.url = "rtmp://" + urladderss;
					tempurlData.fluency = tempdata.fluency;
					playbackEngine.playUrlList.add(tempurlData);

					tempurlData = new PlayUrlData();
					tempurlData.url = "rtmp://" + urladderss;
					tempurlData.fluency = tempdata.fluency;
					playbackEngine.playUrlList.add(tempurlData);

					tempurlData = new PlayUrlData();
					tempurlData.url = "rtmp://" + urladderss;
					tempurlData.fluency  = tempdata.fluency;
					playbackEngine.playUrlList.add(tempurlData);
					
				}

			}

		} else {
			// Three rounds over all sources: round 0 adds each source with its own scheme, rounds
			// 1 and 2 add one alternative each. Example: source A on http and B on mms give http
			// A, mms B, mms A, http B, rtsp A, rtsp B.
			for (int j = 0; j < 3; j++) {
				for (int i = 0; i < data.playUrlList.size(); i++) {
					PlayUrlData tempdata = data.playUrlList.get(i);
					int icount = tempdata.url.indexOf("://");
					if (icount <= 0)
					{
						return "";
					}
					String m_protocol = tempdata.url
							.substring(0, icount);
					String urladderss = tempdata.url.substring(icount + 3,
							tempdata.url.length());

					LogUtils.DebugLog("changeurl m_protocol "
							+ m_protocol + " i: " + i + " j " + j);

					if (j == 0) {

						if (CommUtils.existIgnoreCase(m_protocol, "http")) {
						{
							PlayUrlData tempurlData = new PlayUrlData();
							tempurlData.url = "http://" + urladderss;
							tempurlData.fluency = tempdata.fluency;
							playbackEngine.playUrlList.add(tempurlData);
						}
						}
						if (CommUtils
								.existIgnoreCase(m_protocol, "mms")) {
							{
								PlayUrlData tempurlData = new PlayUrlData();
								tempurlData.url = "mms://" + urladderss;
								tempurlData.fluency = tempdata.fluency;
								playbackEngine.playUrlList.add(tempurlData);
							}
						}
						if (CommUtils
								.existIgnoreCase(m_protocol, "rtsp")) {

							{
								PlayUrlData tempurlData = new PlayUrlData();
								tempurlData.url = "rtsp://" + urladderss;
								tempurlData.fluency = tempdata.fluency;
								playbackEngine.playUrlList.add(tempurlData);
							}

						}
						if (CommUtils
								.existIgnoreCase(m_protocol, "rtmp")) {

							PlayUrlData tempurlData = new PlayUrlData();
							tempurlData.url = "rtmp://" + urladderss;
							tempurlData.fluency = tempdata.fluency;
							playbackEngine.playUrlList.add(tempurlData);


						}

					}

					if (j == 1) {

						if (CommUtils.existIgnoreCase(m_protocol, "http")) {

							{
								PlayUrlData tempurlData = new PlayUrlData();
								tempurlData.url = "mms://" + urladderss;
								tempurlData.fluency = tempdata.fluency;
								playbackEngine.playUrlList.add(tempurlData);
							}

						}
						if (CommUtils
								.existIgnoreCase(m_protocol, "mms")) {

							{
								PlayUrlData tempurlData = new PlayUrlData();
								tempurlData.url = "http://" + urladderss;
								tempurlData.fluency = tempdata.fluency;
								playbackEngine.playUrlList.add(tempurlData);
							}

						}
						if (CommUtils
								.existIgnoreCase(m_protocol, "rtsp")) {

							{
								PlayUrlData tempurlData = new PlayUrlData();
								tempurlData.url = "http://" + urladderss;
								tempurlData.fluency = tempdata.fluency;
								playbackEngine.playUrlList.add(tempurlData);
							}

						}
						if (CommUtils
								.existIgnoreCase(m_protocol, "rtmp")) {


							PlayUrlData tempurlData = new PlayUrlData();
							tempurlData.url = "rtmp://" + urladderss;
							tempurlData.fluency = tempdata.fluency;
							playbackEngine.playUrlList.add(tempurlData);

						}

					}

					if (j == 2) {

						if (CommUtils
								.existIgnoreCase(m_protocol, "http")) {

							{
								PlayUrlData tempurlData = new PlayUrlData();
								tempurlData.url = "rtsp://" + urladderss;
								tempurlData.fluency = tempdata.fluency;
								playbackEngine.playUrlList.add(tempurlData);
							}

						}
						if (CommUtils
								.existIgnoreCase(m_protocol, "mms")) {

							{
								PlayUrlData tempurlData = new PlayUrlData();
								tempurlData.url = "rtsp://" + urladderss;
								tempurlData.fluency = tempdata.fluency;
								playbackEngine.playUrlList.add(tempurlData);
							}

						}
						if (CommUtils
								.existIgnoreCase(m_protocol, "rtsp")) {

							{
								PlayUrlData tempurlData = new PlayUrlData();
								tempurlData.url = "mms://" + urladderss;
								tempurlData.fluency = tempdata.fluency;
								playbackEngine.playUrlList.add(tempurlData);
							}

						}
						if (CommUtils
								.existIgnoreCase(m_protocol, "rtmp")) {


							PlayUrlData tempurlData = new PlayUrlData();
							tempurlData.url = "rtmp://" + urladderss;
							tempurlData.fluency = tempdata.fluency;
							playbackEngine.playUrlList.add(tempurlData);
						}

					}
				}
			}
		}
		for (int k = 0; k < playbackEngine.playUrlList.size(); k++) {
			LogUtils.DebugLog(
							"changeurl playbackEngine.playUrlList "
									+ playbackEngine.playUrlList.get(k).url);

		}
		// The index is advanced, yet the return value is always the list's first entry.
		playbackEngine.playUrlIndex++;
		if (playbackEngine.playUrlList.size() > 0) {
			return playbackEngine.playUrlList.get(0).url;
		} else {
			return data.url_t;
		}
	}	
}
