/*
 * Decodes AAC payloads taken from the PlayEngineManager queue into PCM blocks for playback. run
 * loops through five steps: wait while paused, fetch a payload, set up the engine's AAC decoder on
 * the first payload, decode it, and queue any PCM through addPcmBuffer. release runs when the loop
 * ends and on the error-flag and exception paths.
 */
package cn.soltetro.utils;

import cn.soltetro.bean.SolteTro_ItemPayload;
import cn.soltetro.bean.SolteTro_PcmBlock;

/****
 * AAC解码部分代码
 *
 */
public class DecodeLiveAACThread extends DataDecodeThread{
	

	public DecodeLiveAACThread(PlayEngineManager playEngineManager,PlaybackEngine playbackEngine, PlayEngineData data) {
		super(playEngineManager, playbackEngine, data);
		LogUtils.DebugLog("PlayEngineManager DecodeLiveAACThread construct");
		
		playbackEngine.freeAACDecoder();
		
	
	}


	/**
	 * Polls getBuffer(-1) repeatedly until a payload arrives; it returns null only once stop is
	 * set, which run treats as the end.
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
				LogUtils.DebugLog("PlayEngineManager DecodeLiveAACThread getdata stop ");
				hd = null;
				break;
		    }
		}
    	return hd;
    }
    
	@Override
	public void run() 
	{

		LogUtils.DebugLog("PlayEngineManager DecodeLiveAACThread run begin "+this);
		

		CommUtils.setThreadPriorityHigh();

		int soucedataLen = 0;
		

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

				// Set up once, from the first payload: the rate comes from aacSample_Index, and
				// mono and 16 bits are recorded on the engine. A nonzero result from InitAAcFile
				// reports an error and ends the thread.
				if (playbackEngine.iInitAACDecoder == 0) 
				{
					
					playbackEngine.nSamplesPerSec  = playbackEngine.getSampleRate(playbackEngine.aacSample_Index);
						
					playbackEngine.nChannels = 1;
					playbackEngine.wBitsPerSample = 16;


					int res = playbackEngine.InitAAcFile(playbackEngine.aacSample_Index, playbackEngine.nChannels_decoder, dbBuffer.data, dbBuffer.getLen());
					if (res != 0) 
					{
						DecodeError();
						return;
					}
					
					playbackEngine.iInitAACDecoder = 1;
				}
				
				// m_minBufSize is passed to the frame decoder below; the final payload uses zero.
				if(dbBuffer.lastBlock)
				{
					m_minBufSize = 0;
					LogUtils.DebugLog("PlayEngineManager 播放最后一帧 dbBuffer.itemPayload.payloadlen"+dbBuffer.getLen()+" m_minBufSize "+m_minBufSize);


				}


				byte[] pcmBuf = null;

				if(decodeError)
				{
					LogUtils.DebugLog("DecodeLiveAACThread decodeError thread end");
					release();
					DecodeError();
					return; 
				}

				playbackEngine.aacDecodeError = 0;
				pcmBuf = playbackEngine.AnalyseAAcFrame(dbBuffer.data, dbBuffer.getLen(), m_minBufSize);
				
				// Counts every payload fed in, even ones that yield no PCM. With payloads of 400
				// and 300 bytes, the second block carries 700; the total is attached only for
				// DEAMND_TYPE playback.
				soucedataLen += dbBuffer.getLen();

				if(pcmBuf != null)
				{
					if(stop) break;
			
					SolteTro_PcmBlock itemPcm = new SolteTro_PcmBlock(pcmBuf, playbackEngine.PCMLen, 
						0, dbBuffer.lastBlock, playbackEngine);
					
					if(data.playType_t == PlayEngineData.DEAMND_TYPE)
					{
						itemPcm.sourceDataLen = soucedataLen;
					}
					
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

		LogUtils.DebugLog("DecodeLiveAACThread DecodeLiveAACThread run end "+this);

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
