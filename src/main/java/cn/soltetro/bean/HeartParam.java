/*
 * Describes what is being played for a status report: protocol, container, audio format and real
 * address. Every field starts as "" rather than null.
 */
package cn.soltetro.bean;

import java.io.Serializable;

/**
 * What is playing: protocol, container, audio format and the address connected to.
 */
public class HeartParam implements Serializable {
	private static final long serialVersionUID = 1L;

	public String protocol = "";
	public String container = "";
	public String audio_Content = "";
	public String audio_BitPerSample = "";
	public String audio_Channels = "";
	public String audio_SampleRate = "";
	public String realUrl = "";
}
