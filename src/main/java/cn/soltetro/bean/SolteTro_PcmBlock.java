/*
 * Holds a PCM byte array plus a count of valid bytes, so small decoded chunks can be batched.
 * addPcmItem2Vector merges a block into the last element of a Vector when that element has room,
 * and otherwise appends the block itself. The engine-aware constructor first resizes the shared
 * MaxBuffSize from the engine's output format, then copies short inputs into a fresh array of that
 * size so later data fits.
 */
package cn.soltetro.bean;

import cn.soltetro.utils.LogUtils;
import cn.soltetro.utils.PlaybackEngine;

import java.util.Vector;

public class SolteTro_PcmBlock {
	private byte[] pcmBuf ;					//pcm数据
	private int length = 0;						// 有效数据长度
	/*
	 * sourceDataLen 为解码前的数据的长度
	 * 当sourceDataLen 为0时，表示该数据段不是关键帧
	 * 否则表示该数据段为关键帧，可以用于快进快退
	 */
	public int sourceDataLen;
	public boolean lastBlock = false;//数据段是否为最后一段
	
	/**
	 * This limit is static and shared, so every block built with an engine resets it; it sizes new
	 * arrays only, and getSpaceSize reads each block's own array.
	 */
	public static int MaxBuffSize = 50000;  
	
	public SolteTro_PcmBlock(byte[] buf, int len , int sourceLen, boolean isLastBlock , PlaybackEngine pe) {
		
		if (pe != null) {
			//根据播放器输出支持的最大能力调整Block的最大值
			MaxBuffSize = pe.nChannels * pe.wBitsPerSample * pe.nSamplesPerSec / 8 / 2;

			int bufsize = pe.getMinbufSize();
			if (bufsize != 0 && (MaxBuffSize < bufsize * 2)) {
				MaxBuffSize = bufsize * 2;
			} 
		}

		// A null buf, or one already at least MaxBuffSize long, is kept without copying. len must
		// not exceed buf.length, or arraycopy throws.
		if (buf != null && buf.length < MaxBuffSize) {
			pcmBuf = new byte[MaxBuffSize];

			System.arraycopy(buf, 0, pcmBuf, 0, len);
		}
		else {
			pcmBuf = buf;
		}

		length = len;
		sourceDataLen = sourceLen;
		lastBlock = isLastBlock;
	}
	
	public SolteTro_PcmBlock(byte[] buf, int len) {
		this(buf, len , 0, false, null);
	}
	
	/**
	 * With len above 0, this replaces the null buffer with an empty one of len bytes. Otherwise
	 * the buffer stays null.
	 */
	public SolteTro_PcmBlock(int len){
		this(null, len);
		if (len > 0) {
			pcmBuf = new byte[len];
			length = 0;
		}
	}
	
	/**
	 * A len of zero or less is only logged. Callers must keep len within getSpaceSize(), or
	 * arraycopy throws.
	 */
	public void addPcmBuf(byte[] src, int startPos, int len) {
		if (len <= 0) {
			LogUtils.DebugLog("SolteTro_PcmBlock addPcmBuf error src.length: " + src.length + " len: " + len);
			return;
		}
		
		System.arraycopy( src, startPos, pcmBuf, getLen(), len) ;
		
		length += len;
	}
	
	public int getSpaceSize() {
		int ret = 0;
		int curLen = getLen();
		ret = getBufSize() - curLen;
		return ret;
	}
	
	/**
	 * Returns the internal array itself, so writes through it change this block.
	 */
	public byte[] getPcmBuf(){
		return pcmBuf;
	}
	
	public int getBufSize(){
		if (pcmBuf != null) {
			return pcmBuf.length;
		}
		
		return 0;
	}
	
	public int getLen(){
		return length;
	}
	
	public void clearBuf() {
		pcmBuf = null;
	}
	
	public void addPcmItem2Vector(Vector<SolteTro_PcmBlock> data) {
		if (data.size() > 0) {
			SolteTro_PcmBlock lastItme = data.lastElement();
			int space = lastItme.getSpaceSize();
			// The comparison is strict, so a block that would exactly fill the space is added as a
			// new element.
			if (space > getLen()) {//如果空间够大，直接copy进去
				lastItme.addPcmBuf(getPcmBuf(), 0, getLen());
				lastItme.sourceDataLen = this.sourceDataLen;
				lastItme.lastBlock = this.lastBlock;
			}
			else {
				data.add(this);
			}
		}
		else {
			data.add(this);
		}
	}
}
