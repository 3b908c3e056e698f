/*
 * Holds the last header state seen on one RTMP chunk stream.
 */
package cn.soltetro.bean;

/**
 * What an RTMP chunk stream last announced: its id bits, message length and message type.
 */
public class SolteTro_StreamID {
	public String StreamID;
	public int metaLen;
	public int type;
}
