/*
 * Plays a RA recording from the file at playbackEngine.m_record_FileFullPath by parsing it on this
 * thread and feeding frames to DecodeRaData. The file starts with text header lines, which are
 * passed to GetpHdr and end at the first tag line containing "RTL=". Each tag reads
 * RTL=timestamp|length and is followed by that many payload bytes. When limit_time is non-zero,
 * whole frames are skipped until the summed timestamps reach it, and decoding then runs frame by
 * frame. PlayRecordPosotion counts the bytes consumed, and failures are reported through
 * RecordError.
 */
package cn.soltetro.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class RARecordThread extends DataSupportRecordFileThread{

	public RARecordThread(PlaybackEngine playbackEngine,  PlayEngineData para) {
		super(playbackEngine, para);
	}
	
	@Override
	public boolean isStop() {
		return stop;
	}
	
	@Override
	public void seek(double seek) {
		this.seek = seek;
	}
	
	@Override
	public void run() { // 阻塞方式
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
		StringBuffer header = new StringBuffer();
		try {
			FileInputStream fis = new FileInputStream(pListFile);
			DataInputStream din = new DataInputStream(fis);

			String tmpStr = "";
			while (!stop) { // 读取音频流参数
				tmpStr = din.readLine();
				// Each line counts as its characters plus one for the line end.
				playbackEngine.PlayRecordPosotion += tmpStr.length() + 1;
				if (tmpStr.indexOf("RTL=") >= 0) {
					break;
				}
				header.append(tmpStr);
				header.append("\n");
			}

			int res = playbackEngine.GetpHdr( header.toString().getBytes());
			if (res < 0) {
				RecordError(PlaybackEngine.MSG_ARG2_RECORD_FILE_ERROR);
				return;
			}
			
			// 跳过帧直到拖动位置
			String[] pValues = tmpStr.split("\\=");
			// The header loop leaves the first tag line in tmpStr, and its length is the size of
			// the first payload.
			String timeandlen = pValues[1];
			String[] pLen = timeandlen.split("\\|");
			int timestamp = CommUtils.convert2int(pLen[0]);
			int len = CommUtils.convert2int(pLen[1]);
			int timestampNum = 0;
			// Without a seek nothing is skipped, and the first frame plays.
			while (!stop && limit_time != 0) {
				din.skip(len);

				playbackEngine.PlayRecordPosotion += len;

				// timestampNum/1000 is compared with limit_time; e.g. a limit of 5 with timestamps
				// of 200 stops once the sum reaches 5000, after 25 tags.
				if (limit_time != 0 && timestampNum / 1000 < limit_time) {
					String response = din.readLine();
					if (response == null) {
						break;
					}
					playbackEngine.PlayRecordPosotion += response.length() + 1;
					pValues = response.split("\\=");
					timeandlen = pValues[1];
					pLen = timeandlen.split("\\|");
					timestamp = CommUtils.convert2int(pLen[0]);
					len = CommUtils.convert2int(pLen[1]);
					timestampNum += timestamp;
				} else {
					break;
				}
			}

			// After skipping, the stream sits at the next tag line; without a skip, the first tag
			// line from the header loop is reused.
			String response = limit_time != 0 ? din.readLine() : tmpStr;
			if (response == null) {
				RecordError(PlaybackEngine.MSG_ARG2_RECORD_FILE_ERROR);
				return;
			}
			if (limit_time != 0) {
				playbackEngine.PlayRecordPosotion += response.length() + 1;
			}
			pValues = response.split("\\=");
			timeandlen = pValues[1];
			pLen = timeandlen.split("\\|");
			int vRtpPayloadLen = CommUtils.convert2int(pLen[1]);
			int stopRecordFlag = 0;

			playbackEngine.m_audioMode = PlayEngineManager.RECORD_TYPE_RA;
			notifyHaveDataType(playbackEngine.m_audioMode);
			while (true) {
				byte[] frameBuf = new byte[vRtpPayloadLen];
				int size = din.read(frameBuf);
				if (size == -1) {
					break;
				}
				// Once stop is set, the frame already read is still decoded with stopRecordFlag 1
				// before the loop exits.
				if (stop) {
					stopRecordFlag = 1;
				}
				int result = playbackEngine.DecodeRaData( frameBuf,vRtpPayloadLen, stopRecordFlag);
				if (stop) {
					break;
				}
				// The loop also ends when fewer bytes remain than the current payload length.
				if (din.available() < vRtpPayloadLen) {
					break;
				}
				if (result < 0) {
					RecordError(PlaybackEngine.MSG_ARG2_RECORD_FILE_ERROR);
					return;
				}
				
				playbackEngine.PlayRecordPosotion += vRtpPayloadLen;

				response = din.readLine();
				if (response == null) {
					RecordError(PlaybackEngine.MSG_ARG2_RECORD_FILE_ERROR);
					return;
				}
				playbackEngine.PlayRecordPosotion += response.length() + 1;
				pValues = response.toString().split("\\=");
				timeandlen = pValues[1];
				pLen = timeandlen.split("\\|");
				// The next tag's length sizes the buffer for the following frame.
				vRtpPayloadLen = CommUtils.convert2int(pLen[1]);
			}
			fis.close();
			din.close();
		} catch (Exception e) {
			LogUtils.PST(e);
			RecordError(PlaybackEngine.MSG_ARG2_RECORD_FILE_ERROR);
		} 

	}

	
}
