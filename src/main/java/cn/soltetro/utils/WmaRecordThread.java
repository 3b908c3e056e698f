/*
 * Plays a recorded WMA file on its own thread: it loads the header into the PlaybackEngine, sets
 * up the decoder, then scans for packet starts and queues each decoded payload. The stop, seek and
 * limit_time values come from DataSupportRecordFileThread. A missing file or a bad first packet
 * length is reported through RecordError, and end of file ends the loop through RecordLastFrame.
 */
package cn.soltetro.utils;

import cn.soltetro.bean.SolteTro_ItemPayload;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class WmaRecordThread extends DataSupportRecordFileThread {
	public WmaRecordThread(PlaybackEngine p,PlayEngineData d) {
		super(p,d);
	}

	@Override
	public boolean isStop() {
		return stop;
	}
	
	/**
	 * Like setSeek, so the skip is taken from this position.
	 */
	@Override
	public void seek(double s)
	{
		// Only records the request; runTask notices a nonzero seek after the next packet it
		// decodes and skips ahead there.
		setSeek(s);
	}

	@Override
	public void run() {
		runTask();
	}

	private void runTask() {
		LogUtils.DebugLog("PlayEngineManager WmaRecordThread runTask");

		File pListFile = new File(playbackEngine.m_record_FileFullPath);

		if (!pListFile.exists()) {
			RecordError(PlaybackEngine.MSG_ARG2_RECORD_FILE_NOTFOUND);
			return;
		}
		
		playbackEngine.beginStartTime();

		try {
			// 读取文件头参数
			FileInputStream fispara = new FileInputStream(pListFile);
			DataInputStream dinpara = new DataInputStream(fispara);
			// The same length 492 is passed to getWmaPara, so both numbers must change together.
			byte[] bpara = new byte[492];
			dinpara.read(bpara);

			LogUtils.DebugLog("PlayEngineManager WmaRecordThread getWmaPara");
			playbackEngine.getWmaPara(bpara, 492);
			fispara.close();
			dinpara.close();

			playbackEngine.m_audioMode = PlayEngineManager.RECORD_TYPE_WMA;
			notifyHaveDataType(playbackEngine.m_audioMode);

			// 初始化解码器参数
			playbackEngine.recordAudecInit(playbackEngine.nChannels,
					playbackEngine.nAvgBytesPerSec,
					playbackEngine.nBlockAlign, playbackEngine.nSamplesPerSec,
					playbackEngine.wBitsPerSample,
					playbackEngine.encoudOptPara,
					playbackEngine.wFormatTag);

			// 开始每次读取一个音频流包
			FileInputStream fis = new FileInputStream(pListFile);
			DataInputStream din = new DataInputStream(fis);
			din.skip(542); // 偏移文件头
			//处理开头数据
			din.skip(5);
			byte[] shead = new byte[2];
			din.read(shead);
			int	packetLen = playbackEngine.getWmaPacketLen(shead);
			if(packetLen <= 0)
			{
				fis.close();
				din.close();
				RecordError(PlaybackEngine.MSG_ARG2_RECORD_FILE_ERROR);
				return;
			}
			din.skip(packetLen - 7);

			while (!stop) {	
				// 查找包头 0x82 0x00 0x00
				int readLen = din.read();
				if(readLen < 0)
				{
					RecordLastFrame();
					break;
				}
				if(readLen != 0x82)
				{
					continue;
				}

				readLen = din.read();
				if(readLen < 0)
				{
					RecordLastFrame();
					break;
				}
				if(readLen != 0)
				{
					continue;
				}

				readLen = din.read();
				if(readLen < 0)
				{
					RecordLastFrame();
					break;
				}
				if(readLen != 0)
				{
					continue;
				}

				// The three header bytes are already consumed, so this buffer holds the rest of
				// one packet.
				byte[] buf = new byte[packetLen - 3];
				if (din.read(buf) == -1) {
					RecordLastFrame();
					break;
				}

				// 解析出音频数据
				byte[] playPayload = playbackEngine.AnalysePayloadJNI(buf,
						packetLen, 1); // 获取每帧音频数据
				
				if(seek != 0)
				{
					// Turns limit_time into a frame count: limit_time 5 with timeStamp 100 gives
					// 50, so 50 packets are skipped and the packet just decoded is dropped.
					int needSkipFrame = limit_time * 1000 / playbackEngine.timeStamp;
					
					seek = 0;
					
					din.skip(needSkipFrame * packetLen);
					
					continue;
				}
				
				// 放入到播放队列
				SolteTro_ItemPayload itemPay = new SolteTro_ItemPayload();
				itemPay.data = playPayload;
				itemPay.timeStamp = playbackEngine.timeStamp;
				itemPay.errorcode = 0;
				itemPay.lastBlock = false;

				// Marks the payload as last when less than one full packet can still be read
				// without blocking.
				if (din.available() < packetLen) {
					itemPay.lastBlock = true;
				}
				addItemPayload(itemPay);

				itemPay = null;
			}

			fis.close();
			din.close();
		} catch (Exception e) {
			LogUtils.DebugLog("PlayEngineManager wmaRecordThread Exception "
					+ e);
			LogUtils.PST(e);
			RecordError(PlaybackEngine.MSG_ARG2_RECORD_FILE_ERROR);

		}

		LogUtils.DebugLog("PlayEngineManager wmaRecordThread End");
	}
}
