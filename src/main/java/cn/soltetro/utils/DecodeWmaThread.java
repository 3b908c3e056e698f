/*
 * Decodes WMA payloads through the engine's audec state machine and queues the PCM it produces.
 * Each payload is taken whole from the manager and kept in the inner loop: state 1 takes input,
 * state 2 decodes, and state 3 hands out PCM. The loop leaves when the decoder goes back to state
 * 1 or flags an error, and the next payload is then fetched. A duration is given only for WMA
 * recordings, and the seek position is always 0.
 */
package cn.soltetro.utils;

import cn.soltetro.bean.SolteTro_ItemPayload;
import cn.soltetro.bean.SolteTro_PcmBlock;

public class DecodeWmaThread extends DataDecodeThread {
	public DecodeWmaThread(PlayEngineManager playEngineManager,
			PlaybackEngine playbackEngine, PlayEngineData data) {
		super(playEngineManager, playbackEngine, data);
		LogUtils.DebugLog("PlayEngineManager DecodeWmaThread iInitAudioFinish = 0 playbackEngine.bitrate_mp3 "+playbackEngine.bitrate_mp3);
	}
	   
	private SolteTro_ItemPayload getData() {
		SolteTro_ItemPayload hd = null;
		do {
			// A size of -1 asks the manager for one whole packet; polling goes on until one
			// arrives or stop is set.
			hd = playEngineManager.getBuffer(-1);
			if (hd != null) {
				return hd;
			}
		} while (!stop);
		return null;
	}
	@Override
	public void run() {
		LogUtils.DebugLog("DecodeWmaThread DecodeWmaThread run begin " + this);
		CommUtils.setThreadPriorityHigh();
		// audecNew and audecInit must run before any input; a nonzero init result ends the thread
		// with DecodeError.
		playbackEngine.audecNew() ;
		int error = playbackEngine.audecInit() ;
		if(error != 0){
			LogUtils.DebugLog("DecodeWmaThread audecInit error "+error);
			DecodeError();
			return ;
		}
		try {
				SolteTro_ItemPayload dbBuffer = null;
				while (true) {
					// 判断当前是否暂停播放，暂停状态下阻塞
					checkPauseAndWait();
					// 主动触发的stop
					if (stop) {
						break;
					}
					dbBuffer = getData();
					if (dbBuffer == null) {
						break;
					}
					
					if(dbBuffer.lastBlock){  //广播流最后
						// With m_minBufSize 0, audecGetPCM is asked for whatever PCM is left
						// instead of a minimum amount.
						m_minBufSize = 0 ; //以最小数据进行解码	
						LogUtils.DebugLog("DecodeWmaThread 播放最后一帧"+" dbBuffer.itemPayload.payloadlen"+dbBuffer.getLen()+" m_minBufSize "+m_minBufSize);
					}
					
					//解码遇到了不可恢复错误，这种情况下如果没有解码完成的情况就直接退出，可以重连						
					if(decodeError){
						LogUtils.DebugLog("DecodeWmaThread decodeError "+"ecodeMp3Thread run end");
						release();
						DecodeError();
						return ;
					}
				
					while(!stop){
						// There is no break after input, so the loop reads the state again and
						// moves on to decode.
						playbackEngine.wmaDecodeError = 0 ;  //解码前重置，防止某一帧解码失败就无法再解码
						if(playbackEngine.GetaudecState() == 1){   //播放器输入包
							playbackEngine.audecInput(dbBuffer.data, dbBuffer.getLen()) ;
						}else if(playbackEngine.GetaudecState() == 2){  //播放器解码包
							playbackEngine.audecDecode() ;
							if(playbackEngine.GetaudecState() == 1){  //再次回到等待输入包阶段，说明当前音频缓冲区里没有数据，跳出循环获取新的包
								break ;
							}
						}else if(playbackEngine.GetaudecState() == 3){  //播放器输出包	
							byte[] pcmBuf = playbackEngine.audecGetPCM(m_minBufSize);
							if (pcmBuf != null) {
								// sourceDataLen is passed as 0, and the packet's lastBlock flag
								// marks the final block.
								SolteTro_PcmBlock itemPcm = new SolteTro_PcmBlock(
										pcmBuf, playbackEngine.PCMLen, 0,
										dbBuffer.lastBlock, playbackEngine);
								addPcmBuffer(itemPcm);
							}	
							if(playbackEngine.GetaudecState() == 1){  //再次回到等待输入包阶段，说明当前音频缓冲区里没有数据，跳出循环获取新的包
								break ;
							}
						}
						if(playbackEngine.wmaDecodeError == 1){  //解析失败，跳出循环
							break ; 
						}
					}
					
					dbBuffer.data = null;
					dbBuffer = null;
			}
		} catch (Exception e) {
			LogUtils.DebugLog("DecodeWmaThread decodeError "+"ecodeMp3Thread run end");
			release();
			return  ;  //返回，不再通知解码严重错误
		}

		release();
		LogUtils.DebugLog("DecodeWmaThread run end " + this);
	}

	@Override
	public int getDemandWholeTime() {
		// A total duration is only known for a WMA recording; otherwise 0 is returned.
		if (playbackEngine.m_audioMode == PlayEngineManager.RECORD_TYPE_WMA ) {
			return playbackEngine.recordFileDuration ;
		}
		return 0 ;
	}

	@Override
	public int getSeekPos() {
		//不计算seek的进度
		return 0 ;
	}

}
