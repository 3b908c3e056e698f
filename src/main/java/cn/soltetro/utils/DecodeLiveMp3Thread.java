/*
 * Decodes MP3 payloads from the PlayEngineManager queue into PCM blocks for playback. The
 * constructor frees the engine's decoder and sets up an MP3 decoder at 16000 when the engine's
 * flag shows none is set up. run then waits while paused, fetches a payload, decodes it with the
 * engine's channel count and queues any PCM through addPcmBuffer. It continues until stop, the
 * error flag or an exception.
 */
package cn.soltetro.utils;

import cn.soltetro.bean.SolteTro_ItemPayload;
import cn.soltetro.bean.SolteTro_PcmBlock;

/****
 * Mp3解码部分代码
 *
 */
public class DecodeLiveMp3Thread extends DataDecodeThread{
	

	public DecodeLiveMp3Thread(PlayEngineManager playEngineManager,PlaybackEngine playbackEngine, PlayEngineData data) {
		super(playEngineManager, playbackEngine, data);
		
		playbackEngine.FreeDecoder();
		
		if(playbackEngine.iInitMp3Decoder == 0)
		{
			playbackEngine.InitMp3Decoder(16000);
			
			playbackEngine.iInitMp3Decoder = 1;
		}
		
		LogUtils.DebugLog("DecodeLiveMp3Thread DecodeLiveMp3Thread construct");
	
	}


	/**
	 * Keeps polling getBuffer(-1) until a payload arrives or stop is set, returning null in the
	 * latter case.
	 */
	private SolteTro_ItemPayload getData()
	{
    	SolteTro_ItemPayload hd = null;
    	while(true)
    	{
    		hd = playEngineManager.getBuffer(-1);
    		if(hd != null)
			{
    			break;
			}
			if(stop) 
			{
				hd = null;
				break;
		    }
		}
    	return hd;
    }
    
	@Override
	public void run() 
	{

		LogUtils.DebugLog("DecodeLiveMp3Thread DecodeLiveMp3Thread run begin "+this);
		

		CommUtils.setThreadPriorityHigh();
		

		try 
		{
			while(true) 
			{
				checkPauseAndWait();
				
				if(stop) break;

				
				SolteTro_ItemPayload dbBuffer = getData();
				if(dbBuffer == null)
				{
					break;
				}

	
				// Zero is passed as the minimum buffer size for the final payload only.
				if(dbBuffer.lastBlock)
				{
					m_minBufSize = 0;
					LogUtils.DebugLog("DecodeLiveMp3Thread 播放最后一帧 dbBuffer.itemPayload.payloadlen"+dbBuffer.getLen()+" m_minBufSize "+m_minBufSize);

				}


				byte[] pcmBuf = null;

				if(decodeError)
				{
					LogUtils.DebugLog("DecodeLiveMp3Thread decodeError thread end");
					release();
					DecodeError();
					return; 
				}
				
				playbackEngine.mp3DecodeError = 0;
				pcmBuf = playbackEngine.DecodeRecordMp3File(dbBuffer.data,  dbBuffer.getLen(), m_minBufSize, playbackEngine.nChannels);
				
				if(dbBuffer.lastBlock)
				{
					LogUtils.DebugLog("DecodeLiveMp3Thread pcmBuf "+pcmBuf);
				}
				
				// A null result queues nothing; the loop moves on to the next payload.
				if(pcmBuf != null)
				{
					if(stop) break;
					
					SolteTro_PcmBlock itemPcm = new SolteTro_PcmBlock(pcmBuf, playbackEngine.PCMLen, 
							0, dbBuffer.lastBlock, playbackEngine);
					
					
					addPcmBuffer(itemPcm);


				}


				dbBuffer.data = null;
				dbBuffer = null;

			}

		} catch (Exception e) {
			release();
			DecodeError();
			return;	
		}
		
		release();

		LogUtils.DebugLog("DecodeLiveMp3Thread DecodeLiveMp3Thread run end "+this);

	}



	@Override
	public int getDemandWholeTime() {
		return 0;
	}


	@Override
	public int getSeekPos() {
		return 0;
	}


}
