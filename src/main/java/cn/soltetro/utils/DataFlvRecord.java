/*
 * Records a stream as FLV: writeFile(frame, metaLen, firstByte, timeStamp) appends one audio tag
 * at a time to the open fosRecord, summing timestamps into flvStandardTimeStamp. produceFile later
 * builds the final file on a background thread, writing the engine's FLV header with that total
 * duration, the AAC configuration data for AAC streams, and then the recorded tags. Only the
 * single-int and tag overloads write anything; the two byte-array overloads do nothing.
 */
package cn.soltetro.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataFlvRecord extends DataRecordBaseThread {
    
    public DataFlvRecord(PlaybackEngine playbackEngine, PlayEngineData data){
    	super(playbackEngine, data);
    }

	@Override
	public boolean isRecord() {
		return isrecord;
	}
	
	/**
	 * Runs on its own thread from produceFile. It closes the raw tag file, writes a new file
	 * holding the FLV header, any AAC configuration data and the raw tags, then deletes the raw
	 * file.
	 */
	private void produce(){
		isrecord = false;//暂停录制操作
		try {
			LogUtils.DebugLog("PlayEngineManager fosRecord" + fosRecord);
			if(fosRecord!=null){
				fosRecord.close();
				fosRecord = null;
				
				// Spaces are stripped from the path, and the result file is that path plus "_",
				// the date from getNowDate and ".flv".
				playbackEngine.myRecordFilePath = playbackEngine.myRecordFilePath.replaceAll(" ","");
				
				LogUtils.DebugLog("PlayEngineManager playbackEngine.myRecordFilePath " +
						playbackEngine.myRecordFilePath);
				File recordFile = new File(playbackEngine.myRecordFilePath);
				String recordFileName = playbackEngine.myRecordFilePath + "_" +playbackEngine.getNowDate() + ".flv";
				FileInputStream fis = new FileInputStream(recordFile);
				DataInputStream din = new DataInputStream(fis);
				FileOutputStream recordput = new FileOutputStream(recordFileName, true);
				
				// The summed milliseconds become seconds as a double whose raw bits go into the
				// header as bytes; for example 90000 ms gives 90.0. The total is then reset so the
				// next recording starts at zero.
				String duration = Long.toHexString(Double.doubleToLongBits(playbackEngine.flvStandardTimeStamp/1000.0));
				byte[] hexDur = playbackEngine.hexStringToBytes(duration);
				playbackEngine.flvStandardTimeStamp = 0;
				recordput.write(playbackEngine.GetFlvStandardHeader(hexDur));
				if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_AAC) {
					recordput.write(playbackEngine.flvRealFile);
				}
				
				byte[] buf = null;
				long fileLen = recordFile.length();
				// Copies the raw file in 1024-byte pieces and a final shorter one: 2500 bytes go
				// as 1024, 1024 and 452.
				while (true) {
					if(fileLen<1024){
						buf = new byte[(int) fileLen];
						fileLen = 0;
						din.read(buf);
						recordput.write(buf);
						break;
					}
					buf = new byte[1024];
					fileLen -= 1024;
					if (din.read(buf) != -1) {
						recordput.write(buf);
					} else {
						break;
					}
				}
				recordput.close();
				din.close();
				
				// The raw tag file is removed only after the finished file is closed.
				if(recordFile.exists()){
					recordFile.delete();
				}
			}
		} catch (Exception e) {
			LogUtils.PST(e);
		}
	}
	
	@Override
	public void produceFile() {
		new Thread(){
			@Override
			public void run() {
				produce();
			};
		}.start();
		
	}

	@Override
	public void writeFile(int data) {
		if(fosRecord != null){
			try {
				fosRecord.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void writeFile(byte[] data) {
		
	}

	@Override
	public void writeFile(byte[] data, int len) {
		
	}
	
	@Override
	public void writeFile(byte[] frame, int metaLen, int firstByte, int timeStamp) {
		if(fosRecord != null){
			try {
				// Tag type 8 marks an audio tag in FLV.
				fosRecord.write(8);
	    		byte[] framesize = new byte[3];
	    		int temp = metaLen;
	    		// Writes the low 24 bits of metaLen big-endian: 300 becomes 00 01 2C.
	    		for (int i=framesize.length-1; i>-1 ; i--) 
	    		{
	    			framesize[i] = Integer.valueOf(temp & 0xff).byteValue();
	    			temp >>= 8;
	    		}
	    		fosRecord.write(framesize);
	    		
				// Each tag's timestamp is the running total, not the frame's own value.
				playbackEngine. flvStandardTimeStamp+= timeStamp;
				int rts = playbackEngine. flvStandardTimeStamp;
	    		byte[] timeHeader = new byte[3];
	    		temp = rts;
	    		for (int i=timeHeader.length-1; i>-1 ; i--) 
	    		{
	    			timeHeader[i] = Integer.valueOf(temp & 0xff).byteValue();
	    			temp >>= 8;
	    		}
	    		fosRecord.write(timeHeader);
	    		// Four zero bytes fill the extended timestamp and stream id fields.
	    		fosRecord.write(0);
	    		fosRecord.write(0);
	    		fosRecord.write(0);
	    		fosRecord.write(0);
	    		fosRecord.write(firstByte);
	    		fosRecord.write(frame);
	    		byte[] metainsize = new byte[4];
	    		// The trailing previous-tag size is metaLen plus the 11-byte tag header: 300 gives
	    		// 00 00 01 37.
	    		temp = metaLen + 11;
	    		for (int i=metainsize.length-1; i>-1 ; i--) 
	    		{
	    			metainsize[i] = Integer.valueOf(temp & 0xff).byteValue();
	    			temp >>= 8;
	    		}
	    		fosRecord.write(metainsize);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
