/*
 * Records a stream to disk and turns the recording into a .wma file. writeFile appends each packet
 * to the base class's open stream fosRecord and updates a packet count and a duration kept on the
 * shared playbackEngine. produceFile runs produce on a new thread. produce closes that stream and
 * deletes the temporary file when there is no header, no packet or no packet length. Otherwise it
 * writes a new file of engine-built header blocks followed by a copy of the raw packets, then
 * deletes the temporary file.
 */
package cn.soltetro.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataWmaRecord extends DataRecordBaseThread {

	public DataWmaRecord(PlaybackEngine playEngine, PlayEngineData data) {
		super(playEngine, data);
	}

	@Override
	public boolean isRecord() {
		return isrecord;
	}

	/**
	 * Each successful write counts as one packet: the count goes up by one and the engine's
	 * current timeStamp is added to the duration, and produce later reads both to size the
	 * headers. A failed write is printed and is not counted.
	 */
	@Override
	public void writeFile(byte[] buf) {
		if(fosRecord != null)
		{
			try {
				fosRecord.write(buf);
				playbackEngine.m_packetNums++;
				playbackEngine.m_durationTime += playbackEngine.timeStamp;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clearing isrecord first makes isRecord report false as soon as finishing starts.
	 */
	private void produce()
	{

		this.isrecord = false;
		try
		{
			if(fosRecord != null)
			{
				fosRecord.close();
				fosRecord = null;
				
				LogUtils.DebugLog("PlayEngineManager produce playbackEngine.m_durationTime "+playbackEngine.m_durationTime+" playbackEngine.m_packetNums "+playbackEngine.m_packetNums);
				if(playbackEngine.wmaHeader == null || playbackEngine.m_packetNums == 0 || playbackEngine.m_recordPacketLen == 0)
				{
					File fRecord = new File(playbackEngine.myRecordFilePath);
					if(fRecord.exists())
					{
						fRecord.delete();
					}
					
					return;
				}
				
				
			    // Spaces are stripped from the stored path and the result stays on the engine; the
			    // output name is that path plus "_", the current date and ".wma".
			    playbackEngine.myRecordFilePath = playbackEngine.myRecordFilePath.replaceAll(" ", "");
				File fRecord = new File(playbackEngine.myRecordFilePath);
				String recordFilePath = playbackEngine.myRecordFilePath + "_" + playbackEngine.getNowDate() + ".wma";
			
			
				FileInputStream fis = new FileInputStream(fRecord);
				DataInputStream din = new DataInputStream(fis);
				
				// Opened in append mode, so an existing file with the same name is extended rather
				// than replaced.
				FileOutputStream recordput = new FileOutputStream(recordFilePath,true);
				
			
				byte[] HeaderObjectBuf = playbackEngine.GetHeaderObject();
				if(HeaderObjectBuf != null)
				{
					recordput.write(HeaderObjectBuf);
				}
				// Size handed to the file block: 492 plus packet length times packet count plus
				// 50; for example, 100-byte packets and 10 packets give 492 + 1000 + 50 = 1542.
				int m_fileLen = 492 + playbackEngine.m_recordPacketLen * playbackEngine.m_packetNums + 50;
			
				byte[] FileObjectBuf = playbackEngine.GetFileObject(m_fileLen, playbackEngine.m_packetNums, playbackEngine.nAvgBytesPerSec, playbackEngine.m_durationTime, playbackEngine.m_recordPacketLen);
				if(FileObjectBuf != null)
				{
					recordput.write(FileObjectBuf);
				}
				
				byte[] buffHeaderExtensionObject = playbackEngine.GetHeaderExtensionObject();
				
				if(buffHeaderExtensionObject != null)
				{
					recordput.write(buffHeaderExtensionObject);
				}
				
				
				
				byte[] buffHeaderExtended = playbackEngine.GetHeaderExtendedContentDesObject();
				
				if(buffHeaderExtended != null)
				{
					recordput.write(buffHeaderExtended);
				}
				
				
				
				
		     	byte[] StreamObjectBuf = playbackEngine.GetStreamObject(playbackEngine.wmaHeader, playbackEngine.wmaHeaderLen);
				if(StreamObjectBuf != null)
				{
					recordput.write(StreamObjectBuf);
				}
				
				
				byte[] headerCodecListObject = playbackEngine.GetHeaderCodecListObject();
				
				if(headerCodecListObject != null)
				{
					recordput.write(headerCodecListObject);
				}
				
				
				byte[] DataObjectBuff = playbackEngine.GetDataObject(playbackEngine.m_recordPacketLen * playbackEngine.m_packetNums, playbackEngine.m_packetNums);
				if(DataObjectBuff != null)
				{
					recordput.write(DataObjectBuff);
				}
				
				
				// Reset only after the last header that uses them, so the next recording counts
				// from zero.
				playbackEngine.m_packetNums = 0;
				playbackEngine.m_durationTime = 0;
				
				// append the raw recorded packets after the generated headers
				byte[] b = null;
	            // Copies the raw file in 1024-byte steps, and once fewer than 1024 bytes remain it
	            // writes that remainder as a final, shorter chunk; 2500 bytes give two full
	            // chunks, then 452.
	            long len=fRecord.length();
	            while(true)
	            {
	                if(len < 1024)
	                {
	                    b=new byte[(int)len];
	                    len = 0;
	                    din.read(b);
	                    recordput.write(b);
	                    break;
	                }
	                b=new byte[1024];
	                len -= 1024;
	                int read=din.read(b);
	                if(read==-1)
	                {
	                    break;
	                }
	                recordput.write(b);
	            }
	            recordput.close();
	            din.close();
	            if(fRecord.exists())
	            {
	            	fRecord.delete();
	            }
				LogUtils.DebugLog("playEngineManager produce End");

			}

		
		}catch (Exception e)
		{
			LogUtils.PST(e);
		}
		
		return;
	}

	@Override
	public void produceFile()
	{
		new Thread(){
			
			@Override
			public void run() {
				produce();
			}
		}.start();
	}

	@Override
	public void writeFile(byte[] buf, int len) {
	}

	/**
	 * Writes one byte but, unlike the array version, changes neither the packet count nor the
	 * duration.
	 */
	@Override
	public void writeFile(int b) {
		if(fosRecord != null)
		{
			try {
				fosRecord.write(b);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			
		return;
	}

	@Override
	public void writeFile(byte[] buf, int minBufSize, int bs, int seekTime) {
	}
	
}
