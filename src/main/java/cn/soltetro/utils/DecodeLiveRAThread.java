/*
 * Pulls decoded RA audio from the engine rather than from an input queue. Each pass waits while
 * paused, sleeps about 10 ms, asks GetRaPCM for a buffer and queues it as a PCM block. release
 * runs when the loop ends, whether by stop or by an exception, which is otherwise ignored.
 */
package cn.soltetro.utils;

import cn.soltetro.bean.SolteTro_PcmBlock;

/****
 * RA直播解码部分
 *
 */
public class DecodeLiveRAThread extends DataDecodeThread{
	

	public DecodeLiveRAThread(PlayEngineManager playEngineManager,PlaybackEngine playbackEngine, PlayEngineData data) {
		super(playEngineManager, playbackEngine, data);
		LogUtils.DebugLog("PlayEngineManager DecodeLiveRAThread construct");
		
	}
    
	@Override
	public void run() 
	{

		LogUtils.DebugLog("PlayEngineManager DecodeLiveRAThread run begin "+this);
		
		CommUtils.setThreadPriorityHigh();

		try 
		{
			while(true) 
			{
				checkPauseAndWait();
              
				if(stop) break;
				
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					LogUtils.PST(e);
				}
				
				byte[] pcmBuf = playbackEngine.GetRaPCM();
				
				if(pcmBuf != null)
				{
					
					
					if(stop) break;
					
					
					SolteTro_PcmBlock itemPcm = new SolteTro_PcmBlock(pcmBuf, playbackEngine.PCMLen);
					
					// Blocks are dropped while the engine's sample rate is still zero.
					if(playbackEngine.nSamplesPerSec != 0)
					{
						addPcmBuffer(itemPcm);
					}

				}
			}

		} catch (Exception e) {
		}
		
		release();

		LogUtils.DebugLog("PlayEngineManager DecodeLiveMp3Thread run end "+this);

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
