package cn.soltetro.bean;

import android.content.Context;

import cn.soltetro.protocol.GeneralBaseData;

public class RecordItemBean extends GeneralBaseData {
	private static final long serialVersionUID = 1L;

	public String fileName = "";

	public String wFormatTag; // PCM波形（现在只是支持PCM格式)
	public String nChannels; // 声道数
	public String nSamplesPerSec; // 采样频率
	public String nAvgBytesPerSec; // pcm的字节率 = nSamplesPerSec *
									// nChannels * (wBitsPerSample/8)
	public String nBlockAlign; // 数据块的对齐度，nChannels * (wBitsPerSample/8)
	public String wBitsPerSample; // 量化位数
	public String cbSize; // 数据域所占的字节数，0表示和结构长度相等
	public String encoudOptPara; // 编码参数

	public String channelID; // 节目ID
	public String timestamp; // 开始时间
	public String showName; // 中文节目名称
	public String showEnName; // 英文节目名称
	public String durationSeconds; // 持续时间秒
	public String startTime; // 录制开始时间
	public String chineseName; // 中文节目名称

	public int size = 0; // 音频文件(PCM格式)大小
	
	public int durationSec; // 持续时间秒,这是播放的时候用的，没用durationSeconds
	public int haveTimeStamp; // 是否有时间戳
	public int errorFormat; // 出错格式
	public int aacSample_Index; // aac采样率索引
	public int aacCurTime; // 当前所处的时间
	public int AudioMode; // 0:WAV 1:OGG 2:AAC 3:ST 4:DWAV2 5:MP3 6:FLAC 7:M4A还是RA
	public int nChannels_decoder; // 解码的声道数
	public int mp3Mtaint;
	public int mp3CurTime; // 当前所处的时间
	public int raCurTime; // 当前所处的时间
	public int standardWmaTime; // wma当前所处的时间

	/**
	 * Two records are equal when their file names match. All other fields are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof RecordItemBean) {
			RecordItemBean item = (RecordItemBean) o;
			
			return fileName.equals(item.fileName);
		}

		return false;
	}

	@Override
	public String getKey() {
		return "record_" + fileName;
	}

	@Override
	public void onClick(Context context) {
		
	}
}
