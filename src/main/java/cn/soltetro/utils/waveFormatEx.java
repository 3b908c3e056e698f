/*
 * Holds the audio format fields of a stream in WAVEFORMATEX layout, one int per field.
 */
package cn.soltetro.utils;

/**
 * The WAVEFORMATEX fields of a stream.
 */
public class waveFormatEx {
	public int wFormatTag;
	public int nChannels;
	public int nSamplesPerSec;
	public int nAvgBytesPerSec;
	public int nBlockAlign;
	public int wBitsPerSample;
	public int cbSize;
	public int encoudOptPara;
}
