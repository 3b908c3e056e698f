/*
 * Holds one playlist entry: a segment id or stream address, with the segment's duration.
 */
package cn.soltetro.bean;

/**
 * One line of a playlist: a segment of an M3U8 list, or the address of a stream or a next-level list.
 */
public class SolteTro_M3u8List {
	public String M3u8FileID = "";
	public String ShoucastURL = "";
	/** The segment's #EXTINF seconds. */
	public double timeStamp;
}
