/*
 * Decodes an MP3 stream, pulled from the play engine manager's buffer, into PCM blocks on its own
 * thread. InitPlay runs first: it reads a 10000-byte packet, skips any ID3 tag the engine finds,
 * builds a 10000-byte first-frame window and asks the engine for the offset of the first frame. It
 * then turns the bit rate into bytes per second, works out the whole duration and sends the
 * current and whole time to the UI. run then feeds the decoder, first from the window at that
 * offset and afterwards with m_demandNeedData bytes per read, and queues each PCM result. A short
 * read marks the last frame; zero-length input then drains the decoder until an empty block marked
 * complete is queued.
 */
package cn.soltetro.utils;

import cn.soltetro.bean.SolteTro_ItemPayload;
import cn.soltetro.bean.SolteTro_PcmBlock;

public class DecodeMp3Thread extends DataDecodeThread {

	public int getTotalSize() {
		// InitPlay divides this size by the byte rate to get the whole duration.
		return playEngineManager.getTotalSize();
	}

	@Override
	public int getSeekPos() {
		// Adds get_ID3_Pos and the first-frame offset to the manager's seek position; both stay 0
		// until InitPlay has set them.
		int ret = playEngineManager.getSeekPos();
		ret += get_ID3_Pos;
		ret += m_firstFramePos;
		return ret;
	}

	/**
	 * Stays 0 until run has placed the first frame; after that InitPlay returns 0 at once without
	 * reading.
	 */
	private int iInitAudioFinish = 0;
	/**
	 * 1 while a decoder made by InitMp3Pro is held, so InitMp3 and FreeDecoder create and free it
	 * at most once each.
	 */
	private int iInitMp3Decoder = 0;
	private int m_firstFramePos = 0; // mp3首帧数据的起始位置
	/**
	 * Set before the ID3 lookup so that the lookup runs at most once.
	 */
	private int get_ID3_Pos = 0; // 已查找过ID3信息时为1
	private SolteTro_ItemPayload m_FirstFrame = null; // 首帧数据

	// 音频格式
	private int nChannels;
	private int nSamplesPerSec;
	
	/**
	 * Only InitPlay sets this, and only when m_audioMode is 0.
	 */
	private int demandWholeTime; //当前解码的这段数据的播放时长

	/**
	 * Set by getData when a read returns fewer bytes than asked; from then on getData returns
	 * null.
	 */
	private boolean lastFrameData = false ;  //是否当前是最后一帧数据
	
	/**
	 * Set once the short last block has been decoded while the decoder still demands data.
	 */
	boolean lastDecodeStarting = false ;  //最后帧数据是否开始解码
	
	/**
	 * Once set, run stops decoding and takes the error branch on the next pass.
	 */
	private boolean decodeError = false ;  //解码过程中是否遇到不可恢复错误
	
	@Override
	public int getDemandWholeTime() {
		return demandWholeTime;
	}

	public DecodeMp3Thread(PlayEngineManager playEngineManager,
			PlaybackEngine playbackEngine, PlayEngineData data) {
		super(playEngineManager, playbackEngine, data);
		// Starts from the engine's default demand size; getData may lower it for the last frame,
		// and run may set it to 0.
		playbackEngine.m_demandNeedData = PlaybackEngine.demandNeedData ;
		iInitAudioFinish = 0;
		LogUtils.DebugLog("DecodeMp3Thread iInitAudioFinish = 0;");
	}

	private void InitMp3() {
		// Freeing first means each call starts from a new decoder made by InitMp3Pro(10000).
		FreeDecoder();
		if (iInitMp3Decoder == 0) {
			playbackEngine.InitMp3Pro(10000);
			iInitMp3Decoder = 1;
		}
	}

	private void FreeDecoder() {
		if (iInitMp3Decoder == 1) {
			playbackEngine.FreeMp3DecoderPro();
			iInitMp3Decoder = 0;
		}
	}

	/**
	 * 获取相应长度的数据
	 */
	private SolteTro_ItemPayload getData(int size) {
		// Polls the manager without pause until data arrives or stop is set. A reply shorter than
		// size is taken as the end of the stream: asking 10000 and getting 4000 sets
		// m_demandNeedData to 4000 and lastFrameData to true.
		if (size <= 0) {
			return null;
		}		
		if(lastFrameData){
			return null ;
		}
		SolteTro_ItemPayload hd = null;
		do {
			hd = playEngineManager.getBuffer(size);
			if (hd == null || hd.data == null) {
				LogUtils.DebugLog("DecodeMp3Thread getData: hd = null") ;
			}else{
				if(hd.data.length < size){
					playbackEngine.m_demandNeedData = hd.data.length ;   //当前收到的数据就是小于请求数据的长度，说明是最后一帧数据
					lastFrameData = true ;
				}
				return hd ;
			}
		} while (!stop);
		return null;
	}

	/**
	 * 
	 * return 0 成功 其他表示不成功
	 */
	private int InitPlay() {
		// Each failing step returns its own negative code, which run turns into release and
		// DecodeError.
		if (iInitAudioFinish == 0) {
			SolteTro_ItemPayload db = getData(10000);
			if (db == null) {
				LogUtils.DebugLog("DecodeMp3Thread InitPlay: " + db == null);
				return -1;
			}
			
			FreeDecoder();
			InitMp3();

			// 此处由于mp3文件读取过程中右下标会遇到id3信息，这种情况会影响到数据的偏移，所以需要重新进行定位
			// 对当前获取的包进行id3的查找，然后计算偏移
			LogUtils.DebugLog("DecodeMp3Thread InitPlay InitMp3 db.data.length "+db.data.length);
			int id3_pos = 0;
			if (get_ID3_Pos == 0) {
				get_ID3_Pos = 1;
				id3_pos = playbackEngine.ResyncID3Pos(db.data, db.data.length);
			}
			// 可能超过当前包长度，跳过这么多
			if (id3_pos > 10000) {
				int loag_id3 = id3_pos;
				loag_id3 = loag_id3 - 10000; // 普通处理方式会处理一个包
				while (!stop) { // 这种情况也不应该存在
					if (loag_id3 >= 10000) {
						db = getData(10000);
						if (db == null) {
							return -2;
						}
						loag_id3 = loag_id3 - 10000; // 普通处理方式会处理一个包
					} else {
						db = getData(loag_id3);
						if (db == null) {
							return -3;
						}
						break; // 找到首帧数据的起始包
					}
				}
				m_FirstFrame = getData(10000); // 处理首帧数据
				if (m_FirstFrame == null) {
					return -4;
				}
			} else { // 需要拷贝相邻的两个包的数据才是完整的一包
				// The window is the tail of this packet after the tag, followed by the first
				// id3_pos bytes of the next read. With id3_pos 400, bytes 400..9999 land at
				// 0..9599 and 400 new bytes land at 9600..9999.
				m_FirstFrame = new SolteTro_ItemPayload();
				m_FirstFrame.data = new byte[10000];
				int copyLen = db.data.length - id3_pos;
				if(copyLen < 0){
					return -6 ;
				}
				System.arraycopy(db.data, id3_pos, m_FirstFrame.data, 0, copyLen);
				if (id3_pos > 0) {
					SolteTro_ItemPayload tmpBuf = getData(id3_pos);
					if (tmpBuf == null ) {
						return -5;
					}
					int desPos = 10000 - id3_pos ;
					if(desPos < 0){
						return -7 ;
					}
					System.arraycopy(tmpBuf.data, 0, m_FirstFrame.data,
							desPos, id3_pos);
				}
			}
			// The offset is relative to the window; run stops with DecodeError if it is negative.
			m_firstFramePos = playbackEngine.ResyncMp3Frame(m_FirstFrame.data,
					10000); // 查找第一帧的偏移
			LogUtils.DebugLog("DecodeMp3Thread InitPlay id3_pos "+id3_pos+" m_firstFramePos "+m_firstFramePos);
			// 开始处理播放时长、播放条进度、码率等信息
			playbackEngine.bitrate_mp3 = playbackEngine.bitrate_mp3 * 1000 / 8;
			LogUtils.DebugLog("DecodeMp3Thread InitPlay playbackEngine.bitrate_mp3 "+playbackEngine.bitrate_mp3);
			// Every time and duration below divides by the bit rate.
			if (playbackEngine.bitrate_mp3 == 0) {
				return -8;
			}
			// UI传递了时长且与按码率计算的时长不符时，用文件大小除以时长校正码率
			if(playbackEngine.m_audioMode == 0 && 
			  (playbackEngine.getCurTime() != 0) && (playEngineManager.getTotalSize() / playbackEngine.bitrate_mp3 != playbackEngine.getCurTime())){
				 // Example: 3,200,000 bytes at 16000 gives 200 s; a UI time of 180 changes the
				 // rate to 3,200,000 / 180 = 17777.
				 playbackEngine.bitrate_mp3 = playEngineManager.getTotalSize()  / playbackEngine.getCurTime();
			 }
			// 根据模式分别计算该段音频的播放总时长和seek后的起始时长
			playbackEngine.wBitsPerSample = 16;

			if (nChannels == playbackEngine.nChannels
					&& nSamplesPerSec == playbackEngine.nSamplesPerSec
					&& playThread != null) {
				// 使用即有的audiotrack
				playThread.Pause();
			}

			if (playbackEngine.m_audioMode == 0) {
				if (playbackEngine.bitrate_mp3 == 0) {
					return -8;
				}
				// Bytes divided by bytes per second gives seconds; a UI value that differs wins,
				// and 0 fails with -9.
				demandWholeTime = playEngineManager.getTotalSize()  / playbackEngine.bitrate_mp3;
				int UIDuration = playbackEngine.getCurTime();		
				LogUtils.DebugLog("DecodeMp3Thread UIDuration ="+UIDuration +"demandWholeTime "+demandWholeTime);
				if (UIDuration != 0 && UIDuration != demandWholeTime) { // 此处需要校正导致的
																		// 回调进度异常
					demandWholeTime = UIDuration;
				}
				if (demandWholeTime == 0) {
					return -9;
				}
			}
			// 通知UI当前进度和总时长
			int curTime = playEngineManager.getSeekPos() / playbackEngine.bitrate_mp3;
			playbackEngine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND_TIME, curTime, getDemandWholeTime());
            
            // A read of zero length can leave the demand at 0, so the default is put back.
            if(playbackEngine.m_demandNeedData == 0){
            	playbackEngine.m_demandNeedData = PlaybackEngine.demandNeedData ; //恢复数据
            }
		}
		return 0;
	}

	@Override
	public void run() {

		LogUtils.DebugLog("DecodeMp3Thread run begin " + this);
		CommUtils.setThreadPriorityHigh();
		while (true) {
			checkPauseAndWait();
			if (stop) {
				break;
			}
			
			// Does real work only until the first frame is placed; after that it returns 0.
			int ret = InitPlay();
			if (ret < 0) {
				LogUtils.DebugLog("PlayEngineManager DecodeMp3Thread InitPlay() " + ret
						+ " stop " + stop);
				release();
				if(!stop){
					
					DecodeError();
				}
				return;
			}
	
			SolteTro_ItemPayload mp3frame = new SolteTro_ItemPayload();
			try {
				// 根据实际的需要数据的大小分配实际数据大小
				if (playbackEngine.m_demandNeedData > 0) {
					mp3frame.data = new byte[playbackEngine.m_demandNeedData]; //分配数据，
					if (iInitAudioFinish == 0) {
						iInitAudioFinish = 1;
						LogUtils.DebugLog("DecodeMp3Thread m_firstFramePos "+m_firstFramePos+"m_demandNeedData "+playbackEngine.m_demandNeedData);
						if(playbackEngine.m_demandNeedData == 0){
			            	playbackEngine.m_demandNeedData = PlaybackEngine.demandNeedData ; //恢复数据
			            }
						if (m_firstFramePos < 0) {  //某种情况下没有获取到正确的偏移，这种情况下无法正确播放，直接退出
							release();
							DecodeError();
							return;
						}
						// Example: with demand 4000 and offset 300, window bytes 300..3999 go to
						// 0..3699, and the 300 bytes read next fill 3700..3999.
						System.arraycopy(m_FirstFrame.data, m_firstFramePos, mp3frame.data, 0, playbackEngine.m_demandNeedData - m_firstFramePos); //拷贝前半部分数据
						if (m_firstFramePos > 0) {						
							if(!lastFrameData){
								SolteTro_ItemPayload mp3buf = getData(m_firstFramePos);
								if (mp3buf == null) {
									break;
								}
								if(playbackEngine.m_demandNeedData == 0){
					            	playbackEngine.m_demandNeedData = PlaybackEngine.demandNeedData ; //恢复数据
					            }
								System.arraycopy(mp3buf.data, 0, mp3frame.data, playbackEngine.m_demandNeedData - m_firstFramePos, m_firstFramePos);   //拷贝后半部分数据
							}else{  //最后剩余一段数据，这种情况要去修改请求长度，使得使用最小数据进行解码
								// The stream already ended, so zero-length input is used to let
								// the decoder drain what it holds.
								playbackEngine.m_demandNeedData = 0 ;
								mp3frame.data = new byte[playbackEngine.m_demandNeedData]; //分配数据，								
							}
						}
					} else {  //非首帧，直接获取指定长度数据进行解码
						if(!lastFrameData){
							mp3frame = getData(playbackEngine.m_demandNeedData);
							if (mp3frame == null) {
								LogUtils.DebugLog("DecodeMp3Thread mp3frame == null");
								break;
							}
						}else{  //最后剩余一段数据，这种情况要去修改请求长度，使得使用最小数据进行解码
							playbackEngine.m_demandNeedData = 0 ;
							mp3frame.data = new byte[playbackEngine.m_demandNeedData]; //分配数据，								
						}
					}
				} else {
					playbackEngine.m_demandNeedData = 0 ; //默认为最小数据进行解码
					mp3frame.data = new byte[playbackEngine.m_demandNeedData]; //分配数据，		
				}
				
				byte[] pcmBuf = null;
				
				//未遇到不可恢复的解码错误时继续解码
				if(decodeError == false){
					// Cleared before each decode; the engine sets it to 1 when decoding fails.
					playbackEngine.m_demandFinish = 0 ;
					pcmBuf = playbackEngine.decodeMp3FrameProNewEngine( mp3frame.data, playbackEngine.m_demandNeedData, m_minBufSize, CommUtils.boolToInt(lastFrameData)); // 解码
					
					if(playbackEngine.m_demandFinish == 1){  //当前解码错误
						decodeError = true ;	
						LogUtils.DebugLog("DecodeMp3Thread decodeError "+"playbackEngine.m_demandFinish == 1"+" lastFrameData "+lastFrameData);
						if(lastFrameData)  //解码错误就是最后一帧数据，那么就认为已经解码完成
						{	
							decodeComplete = true;
						}
					
						// Any output of a failed decode is replaced by an empty block with PCMLen
						// 0.
						if(pcmBuf != null){
							pcmBuf = new byte[0];
							playbackEngine.PCMLen = 0;
						}
					}
					
					// Second pass after the last block: the decoder still asks for data, so an
					// empty block marked complete ends the stream.
					if(playbackEngine.m_demandNeedData > 0 && lastDecodeStarting){   //最后帧数据没有数据了，可以回调了
						decodeComplete = true;
						pcmBuf = new byte[0];
						playbackEngine.PCMLen = 0; 
					}
					
					if (pcmBuf != null) {
						SolteTro_PcmBlock itemPcm = new SolteTro_PcmBlock(
								pcmBuf, playbackEngine.PCMLen,
								playbackEngine.sourceDataLen, decodeComplete, playbackEngine);
						addPcmBuffer(itemPcm);
						itemPcm = null ;
					}

					// This is set once the short block has been decoded and queued, when the decoder
					// still asks for data. The check after the next decoding then emits an empty
					// block marked complete.
					if(playbackEngine.m_demandNeedData > 0 && lastFrameData){  //从普通状态到最后进入无数据解析状态
						lastDecodeStarting = true ;
					}

					// Drops the input buffer before the next read.
					if (mp3frame != null) {
						mp3frame.data = null;
						mp3frame = null;
					}
				}else{
					LogUtils.DebugLog("DecodeMp3Thread decodeError "+"stop"+stop);
					if(data.playType_t == PlayEngineData.LIVE_TYPE){  //如果当前是get的请求，不再通知，直接返回退出
						release();
						DecodeError();
						return ;
					}else{
						// Non-live stream at its last frame: when stopped, break to the normal
						// release; otherwise sleep 500 ms and return without release or
						// DecodeError.
						if(lastFrameData){
							if(stop){   //已经是主动退出，直接退出返回
								break ;  //直接跳出，走正常的清空流程
							}else{    //这种情况说明链接一直没有重连成功，这种情况下不断重新接收数据，然后重新退出
								try {
									Thread.sleep(500) ;
								} catch (InterruptedException e) {
									LogUtils.PST(e);
								}								
								return  ;  
							}
						}else{
							release();
							DecodeError();
							return ;
						}
					}
				}
			} catch (Exception e) {
				// Any exception while reading or decoding ends the thread with release and
				// DecodeError.
				LogUtils.DebugLog("DecodeMp3Thread run e " + e);
				release();
				DecodeError();
				return;
			}
		}

		// Reached through break: stop was set or a read returned null.
		release();
		LogUtils.DebugLog("DecodeMp3Thread run end " + this);
	}

}
