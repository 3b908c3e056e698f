/*
 * Carries one chunk of data with its error code, format, wave format and timestamp. getLen reports
 * the array length, or 0 when data is null.
 */
package cn.soltetro.bean;

import cn.soltetro.utils.waveFormatEx;

public class SolteTro_ItemPayload {
	public byte[] data = null;
	public int errorcode = 0;
	public int codeformat = 0;
	public waveFormatEx wf = null;
	public long timeStamp = 0;
	public boolean lastBlock = false;//数据段是否为最后一段
	
	public int rangeSize = -1;//RangeBeginLoad返回的数据的整个数据段的长度

	public int getLen() {
		if (data != null) {
			return data.length;
		}

		return 0;
	}
}
