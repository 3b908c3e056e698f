/*
 * Runs one RTMP audio session over a TCP socket, which may be tunnelled through an HTTP CONNECT
 * proxy, and passes the audio frames it parses to the calling live thread. runTask resolves the
 * host and connects. It then does the handshake and sends the connect message in parts, followed
 * by bandwidth, createStream, ping and play messages, and finally loops reading chunks. Chunk
 * headers are decoded by hand, and the length and type seen on each chunk stream are cached so
 * that compressed headers can reuse them. The first audio tag sets the codec, sample rate, sample
 * size and channel count on the engine, and the thread's stop flag is polled between reads.
 */
package cn.soltetro.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.soltetro.bean.SolteTro_ItemPayload;
import cn.soltetro.bean.SolteTro_StreamID;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Opens one RTMP session and runs it until the stream ends or the thread is stopped. Returns 0 on
 * stop or normal end, -1 on a read error, end of stream or an out-of-range length, and unsupported when the
 * first audio tag has a sound format other than MP3 or AAC.
 */
public class RtmpProtocolThread {
	/**
	 * Shared by all calls and threads. It flips between 0 and 1 each time a custom station's
	 * address resolves, so m_host is overwritten with the resolved IP only on every other such
	 * run.
	 */
	private static int getAddressbyName = 0;

	/**
	 * The caller's thread supplies the stop flag, the payload queue and the optional record
	 * thread. playbackEngine supplies the message builders and receives the decoded stream
	 * parameters, which this method writes as it goes. UI state messages go out in the order
	 * connection, interaction, buffering.
	 */
	@SuppressLint({ "UseValueOf", "UseValueOf", "UseValueOf", "UseValueOf", "UseValueOf", "UseValueOf" })
	public static int runTask(PlaybackEngine playbackEngine, PlayEngineData playData, DataSupportLiveThread thread) {
		LogUtils.DebugLog("PlayEngineManager RTMPProtocolThread run begin ");
		playbackEngine.rtmpProtocol = 1;

		CommUtils.setThreadPrioritySecHigh();
		Socket socket = null;
		OutputStream out = null;
		DataInputStream in = null;

		try {
			playbackEngine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_CONNECTION);
			// Only non-server stations are resolved here, and m_address is replaced only when
			// getIPbyServer returns a non-empty string.
			if (!playbackEngine.isFromSrvRadio()) {
				LogUtils.DebugLog("PlayEngineManager Rtmp_Protocol 使用自定义电台");
				String strIp = PlaybackEngine.getIPbyServer(playData.m_address);
				if (!TextUtils.isEmpty(strIp)) {
					playData.m_address = strIp;
					if (getAddressbyName == 0) {
						getAddressbyName = 1;
						playData.m_host = strIp;
					} else {
						getAddressbyName = 0;
					}
				}
			}

			socket = new Socket();
			// With the proxy allowed, the TCP connection goes to the proxy, which is asked to open
			// a tunnel to m_address:m_port. RTMP then runs over the same socket once the proxy's
			// reply has been read.
			if (SolteTroConfig.isAllow()) {
				byte[] headerByte = SolteTroConfig.headerString.getBytes();
				// The proxy credential is the Base64 form of headerString, sent as a Basic
				// Proxy-Authorization value.
				String strLoginInfo = BASE64Encoder.encode(headerByte);
				InetSocketAddress isa = null;
				isa = new InetSocketAddress(SolteTroConfig.PROXY_HOST, SolteTroConfig.PROXY_PORT_TCP);
				LogUtils.x("hls " + "PlayEngineManager connect start isa: " + isa);

				socket.connect(isa,  PlayEngineManager.SOCKET_TIMEOUT);
				LogUtils.x("hls " + "PlayEngineManager connect end");
				// The same timeout applies to every later blocking read, so a silent server ends
				// the session through the exception handler with -1.
				socket.setSoTimeout(PlayEngineManager.SOCKET_TIMEOUT);
				socket.setKeepAlive(true);

				InetAddress serverAddr = null;

				LogUtils.x("hls 发送鉴权 " + "PlayEngineManager Http_Protocol Domin " + playData.m_address + " playData.m_port=" + playData.m_port
						+ " playData.m_host " + playData.m_host + "playData.m_path " + playData.m_path);
				serverAddr = InetAddress.getByName(playData.m_address);
				isa = new InetSocketAddress(serverAddr.getHostAddress(), CommUtils.convert2int(playData.m_port));

				String sendM = "CONNECT " + playData.m_address + ":" + playData.m_port + " HTTP/1.1\r\n" + "Host: "
						+ playData.m_address + ":" + playData.m_port + "\r\n" + "Proxy-Connection: "
						+ "Keep-Alive" + "\r\n" + "Proxy-Authorization: "
						+ "Basic " + strLoginInfo + "\r\n\r\n";

				LogUtils.x("hls sendM CONNECT " + playData.m_address + ":" + playData.m_port);
				out = socket.getOutputStream();
				in = new DataInputStream(socket.getInputStream());
				out.write(sendM.getBytes());

				byte[] buffer = new byte[1];
				StringBuffer response = new StringBuffer(1024);
				int b = 0;
				String vc_reader = "";
				boolean linend = false;
				// Reads the proxy reply one byte at a time so that no bytes after its header block
				// are consumed. The loop stops when a \r follows a \n, then reads one more byte,
				// the closing \n of the blank line.
				while (true) {
					if (thread.isStop()) {
						socket.close();
						in.close();
						out.close();
						return 0;
					}
					// A -1 here means the connection closed before the reply's blank line arrived.
					b = in.read(buffer); // read
					if (b < 0) {
						socket.close();
						in.close();
						out.close();
						return -1;
					}
					vc_reader = new String(buffer);
					response.append(vc_reader);

					if (linend && vc_reader.equals("\r")) {
						b = in.read(buffer); // read
						vc_reader = new String(buffer);
						response.append(vc_reader);
						LogUtils.x("hls " + "PlayEngineManager response" + response);
						break;
					}

					if (vc_reader.equals("\n")) {
						linend = true;
					} else {
						linend = false;
					}

				}

			} else {
				InetAddress serverAddr = null;

				LogUtils.DebugLog("hls " + "PlayEngineManager Http_Protocol Domin " + playData.m_address + " playData.m_port=" + playData.m_port
						+ " playData.m_host " + playData.m_host + "playData.m_path " + playData.m_path);
				serverAddr = InetAddress.getByName(playData.m_address);
				InetSocketAddress  isa = new InetSocketAddress(serverAddr.getHostAddress(), CommUtils.convert2int(playData.m_port));
				LogUtils.DebugLog("hls " + "PlayEngineManager connect start isa: " + isa);
				socket.connect(isa,  PlayEngineManager.SOCKET_TIMEOUT);
				LogUtils.DebugLog("hls " + "PlayEngineManager connect end");
				socket.setSoTimeout(PlayEngineManager.SOCKET_TIMEOUT);
				socket.setKeepAlive(true);
			}
			// Both paths reach here with a connected socket, and the streams are taken again so
			// that the code below serves the proxy and direct cases alike.
			out = socket.getOutputStream();
			in = new DataInputStream(socket.getInputStream());

			// 握手网络流程
			if (thread.isStop()) {
				socket.close();
				in.close();
				out.close();
				return 0;
			}
			LogUtils.DebugLog("PlayEngineManager " + "RTMPProtocol handshake");
			// Follows the RTMP handshake layout: after our opening message the server sends one
			// version byte and then two 1536-byte blocks, which are read here in that order.
			byte[] send0 = playbackEngine.GetHandShakeMsg();
			out.write(send0);
			int b = in.read();
			byte[] recv0 = new byte[1536];
			in.readFully(recv0);
			byte[] recv1 = new byte[1536];
			in.readFully(recv1);

			playbackEngine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_INTERACTION);
			byte[] connect = playbackEngine.GetAMFConnection(playData.m_tcUrl, playData.m_appPath);
			// GetHandShakeServerData sees both server blocks before the first one is written back,
			// and the connection header is sent only after that echo.
			playbackEngine.GetHandShakeServerData(recv0, recv1);
			out.write(recv0);
			byte[] sendHeader = playbackEngine.GetSendConnectionHeader();
			out.write(sendHeader);

			// Sends the connect command in parts. Each pass writes the next part from
			// GetAMFConPart, and while rtmpBodySize is non-zero a part header follows and the loop
			// repeats. Once rtmpBodySize is 0, the whole session runs inside that pass, and the
			// break after it leaves this loop.
			while (true) {
				if (thread.isStop()) {
					socket.close();
					in.close();
					out.close();
					return 0;
				}
				byte[] connect1 = playbackEngine.GetAMFConPart(connect);
				out.write(connect1);

				if (playbackEngine.rtmpBodySize == 0) {
					int ret = 0;
					int metaLen = 0;
					// Discards the server's replies to connect in 1024-byte reads. Any read that
					// returns fewer bytes, including -1 at end of stream, ends the drain.
					while (!thread.isStop()) {
						byte[] buffer0 = new byte[1024];
						ret = in.read(buffer0);
						if (ret < 1024) {
							break;
						}
					}

					if (thread.isStop()) {
						socket.close();
						in.close();
						out.close();
						return 0;
					}
					// Each message is sent as its header followed by its body, in the order
					// bandwidth, createStream, ping.
					byte[] serverBw = playbackEngine.GetSendServerBW();
					byte[] serverBwHeader = playbackEngine.GetSendServerBWHeader();
					out.write(serverBwHeader);
					out.write(serverBw);

					byte[] stream = playbackEngine.GetAMFCreateStream();
					byte[] streamHeader = playbackEngine.GetSendStreamHeader();

					out.write(streamHeader);
					out.write(stream);

					byte[] sendPing = playbackEngine.GetSendPing();
					byte[] sendPingHeader = playbackEngine.GetSendPingHeader();
					out.write(sendPingHeader);
					out.write(sendPing);

					int wholeAmf = 0;
					if (thread.isStop()) {
						socket.close();
						in.close();
						out.close();
						return 0;
					}
					// Reads the basic header of one reply chunk, whose top two bits are the header
					// format. Format 00 leaves 5 bytes after the length (type and message stream
					// id), format 01 leaves 1 (type only), and any other format leaves 0.
					b = in.read();

					String header_Type = Integer.toBinaryString(b);
					while (header_Type.length() < 8) {
						header_Type = "0" + header_Type;
					}

					String headerCount = header_Type.substring(0, 2);
					if (headerCount.equals("00")) {
						wholeAmf = 5;
					}
					if (headerCount.equals("01")) {
						wholeAmf = 1;
					}

					// Skips the 3-byte timestamp.
					byte[] buffer = new byte[3];
					in.readFully(buffer);

					// Builds a 24-bit big-endian length from three bytes via two-digit hex
					// strings; for example 0x00, 0x01, 0x2C give "00012c", which is 300.
					b = in.read();
					metaLen = 0;
					String hexb0 = Integer.toHexString(b);
					while (hexb0.length() < 2) {
						hexb0 = "0" + hexb0;
					}

					b = in.read();
					String hexb1 = Integer.toHexString(b);
					while (hexb1.length() < 2) {
						hexb1 = "0" + hexb1;
					}

					b = in.read();
					String hexb2 = Integer.toHexString(b);
					while (hexb2.length() < 2) {
						hexb2 = "0" + hexb2;
					}

					String hexb = hexb0 + hexb1 + hexb2;
					metaLen = Integer.valueOf(hexb, 16);
					buffer = new byte[wholeAmf];
					in.readFully(buffer);

					// Drops this reply's body, whose length was just parsed, before play is
					// requested.
					skipFully(in, metaLen);

					// Play is sent as a header, the body, then a second header from
					// GetSendPlayHeader2.
					byte[] sendPlay = playbackEngine.GetSendPlay(playData.m_playPara);
					byte[] sendPlayHeader = playbackEngine.GetSendPlayHeader();
					byte[] sendPlayHeader2 = playbackEngine.GetSendPlayHeader2();
					out.write(sendPlayHeader);
					out.write(sendPlay);
					out.write(sendPlayHeader2);

					byte[] recv_amf_header = new byte[3];

					// metaLen and b carry over between chunks and hold the current message's
					// length and type. headerNum counts the extra header bytes that follow the
					// type byte.
					int headerNum = 0;
					boolean no_Frame_Length = false;
					playbackEngine.AACTimeLastStamp = 0;
					int firstByte = 0;
					// Keyed by the six low bits of the basic header as a binary string. Each entry
					// keeps the last length and type seen on that chunk stream, so formats 10 and
					// 11, which omit them, can reuse them.
					Vector<SolteTro_StreamID> StreamIDBuf = new Vector<SolteTro_StreamID>();

					playbackEngine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_BUFFERING);
					while (true) {
						if (thread.isStop()) {
							socket.close();
							in.close();
							out.close();
							return 0;
						}
						no_Frame_Length = false;

						// Format 00 leaves 4 bytes after the type, 01 none, 10 only a timestamp,
						// and 11 no message header at all.
						b = in.read();
						String header_Type1 = Integer.toBinaryString(b);
						while (header_Type1.length() < 8) {
							header_Type1 = "0" + header_Type1;
						}

						String headerCount1 = header_Type1.substring(0, 2);
						String streamID = header_Type1.substring(2, 8);
						if (headerCount1.equals("00")) {
							headerNum = 4;
						}
						if (headerCount1.equals("01")) {
							headerNum = 0;
						}
						if (headerCount1.equals("10")) {
							headerNum = 0;
							no_Frame_Length = true;
							// In AAC mode the 3-byte timestamp is parsed into AACTimeStamp;
							// otherwise it is read into recv_amf_header and dropped.
							if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_AAC) {
								b = in.read();
								hexb0 = Integer.toHexString(b);
								while (hexb0.length() < 2) {
									hexb0 = "0" + hexb0;
								}

								b = in.read();
								hexb1 = Integer.toHexString(b);
								while (hexb1.length() < 2) {
									hexb1 = "0" + hexb1;
								}

								b = in.read();
								hexb2 = Integer.toHexString(b);
								while (hexb2.length() < 2) {
									hexb2 = "0" + hexb2;
								}

								hexb = hexb0 + hexb1 + hexb2;
								playbackEngine.AACTimeStamp = Long.valueOf(hexb, 16);
							} else {
								in.readFully(recv_amf_header);
							}

							// Without a cache entry for this chunk stream, metaLen keeps its
							// previous value and b holds whichever byte was read last.
							for (int loop = 0; loop < StreamIDBuf.size(); loop++) {
								if (StreamIDBuf.get(loop).StreamID.equals(streamID)) {
									metaLen = StreamIDBuf.get(loop).metaLen;
									b = StreamIDBuf.get(loop).type;
								}
							}
							// For audio, a timestamp below 500 becomes the engine's frame
							// timestamp, and larger values leave the previous one in place.
							if (b == 8) {
								if (playbackEngine.AACTimeStamp < 500) {
									playbackEngine.timeStamp = (int) playbackEngine.AACTimeStamp;
								}
							}
						}
						if (headerCount1.equals("11")) {
							headerNum = 0;
							no_Frame_Length = true;
							for (int loop = 0; loop < StreamIDBuf.size(); loop++) {
								if (StreamIDBuf.get(loop).StreamID.equals(streamID)) {
									metaLen = StreamIDBuf.get(loop).metaLen;
									b = StreamIDBuf.get(loop).type;
								}
							}
						}
						// Formats 00 and 01 carry timestamp, length and type. The length and type
						// either replace the cache entry for this chunk stream or start a new one.
						if (!no_Frame_Length) {
							if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_AAC) {
								b = in.read();
								hexb0 = Integer.toHexString(b);
								while (hexb0.length() < 2) {
									hexb0 = "0" + hexb0;
								}

								b = in.read();
								hexb1 = Integer.toHexString(b);
								while (hexb1.length() < 2) {
									hexb1 = "0" + hexb1;
								}

								b = in.read();
								hexb2 = Integer.toHexString(b);
								while (hexb2.length() < 2) {
									hexb2 = "0" + hexb2;
								}

								hexb = hexb0 + hexb1 + hexb2;
								playbackEngine.AACTimeStamp = Long.valueOf(hexb, 16);
							} else {
								in.readFully(recv_amf_header);
							}

							metaLen = 0;
							b = in.read();
							hexb0 = Integer.toHexString(b);
							while (hexb0.length() < 2) {
								hexb0 = "0" + hexb0;
							}

							b = in.read();
							hexb1 = Integer.toHexString(b);
							while (hexb1.length() < 2) {
								hexb1 = "0" + hexb1;
							}

							b = in.read();
							hexb2 = Integer.toHexString(b);
							while (hexb2.length() < 2) {
								hexb2 = "0" + hexb2;
							}

							hexb = hexb0 + hexb1 + hexb2;
							metaLen = Integer.valueOf(hexb, 16);
							// The message type byte: 8 is audio and 22 an aggregate, each handled
							// below, and every other type goes to the last branch.
							b = in.read();
							if (b == 8) {
								if (playbackEngine.AACTimeStamp < 500) {
									playbackEngine.timeStamp = (int) playbackEngine.AACTimeStamp;
								}
							}

							boolean findSameID = false;
							for (int loop = 0; loop < StreamIDBuf.size(); loop++) {
								if (StreamIDBuf.get(loop).StreamID.equals(streamID)) {
									StreamIDBuf.get(loop).metaLen = metaLen;
									StreamIDBuf.get(loop).type = b;
									findSameID = true;
								}
							}

							if (!findSameID) {
								SolteTro_StreamID streamIDtmp = new SolteTro_StreamID();
								streamIDtmp.StreamID = streamID;
								streamIDtmp.metaLen = metaLen;
								streamIDtmp.type = b;
								StreamIDBuf.add(streamIDtmp);
							}
						}

						// An aggregate body is a run of FLV-style tags: a type byte, a 3-byte data
						// size, 7 bytes of timestamp and stream id, the data, and a 4-byte
						// trailing size. recvLen counts these bytes against metaLen so that the
						// loop ends with the message.
						if (b == 22) {
							// A zero timestamp is replaced with 23 before any tag is queued.
							if (playbackEngine.timeStamp == 0) {
								playbackEngine.timeStamp = 23;
							}
							int recvLen = 0;
							int audioType = 0;
							int aacFrameLen = 0;
							byte[] avHeader = new byte[7];
							byte[] lenHeader = new byte[3];
							while (recvLen < metaLen && !thread.isStop()) {
								// skip bytes until the next audio tag; the end of the stream ends the session
								while (!thread.isStop()) {
									audioType = in.readUnsignedByte();
									if (audioType == 8) {
										break;
									}
								}
								// Only the type byte is counted, not any bytes skipped before it.
								recvLen += 1;

								b = in.read();
								hexb0 = Integer.toHexString(b);
								while (hexb0.length() < 2) {
									hexb0 = "0" + hexb0;
								}

								b = in.read();
								hexb1 = Integer.toHexString(b);
								while (hexb1.length() < 2) {
									hexb1 = "0" + hexb1;
								}

								b = in.read();
								hexb2 = Integer.toHexString(b);
								while (hexb2.length() < 2) {
									hexb2 = "0" + hexb2;
								}
								recvLen += 3;

								hexb = hexb0 + hexb1 + hexb2;
								aacFrameLen = Integer.valueOf(hexb, 16);

								in.readFully(avHeader);
								recvLen += 7;
								// firstByte is the first data byte, so a tag of aacFrameLen data
								// bytes leaves aacFrameLen - 1 to read after it.
								firstByte = in.read();

								if (aacFrameLen < 0) {
									socket.close();
									in.close();
									out.close();
									return -1;
								} else if (aacFrameLen == 0) {
									// With a zero size, the byte read into firstByte is the first
									// of the 4 trailing size bytes, so 3 more are read and 4 are
									// counted; an empty tag thus adds 1 + 3 + 7 + 4 = 15.
									in.readFully(lenHeader);
									recvLen += 4;
								} else if (aacFrameLen > 50000) {
									socket.close();
									in.close();
									out.close();
									return -1;
								} else {
									// Example: aacFrameLen 200 reads 199 bytes here and adds 1 + 3
									// + 7 + 200 = 211 to recvLen before the trailing size.
									byte[] frame = new byte[aacFrameLen - 1];
									in.readFully(frame);
									recvLen += aacFrameLen;

									if (audioType == 8) // audio
									{
										// Capacity grows by the bytes in frame, and the UI gets
										// the new total each time.
										playbackEngine.m_capacity += aacFrameLen - 1;
										playbackEngine.sendCapacityToUI(playbackEngine.m_capacity);
										SolteTro_ItemPayload itemPay = new SolteTro_ItemPayload();
										itemPay.data = frame;
										itemPay.errorcode = 0;

										// Only payloads whose getLen() exceeds 16 are recorded and
										// queued. In MP3 mode the engine timestamp is forced to 26
										// before recording, and the payload carries 26. In AAC
										// mode the payload carries the engine timestamp when it is
										// not negative.
										if (itemPay.getLen() > 16) {
											if (thread.recordThread != null && thread.recordThread.isRecord()) {
												if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_MP3) {
													playbackEngine.timeStamp = 26;
												}
												thread.recordThread.writeFile(frame, aacFrameLen, firstByte,
														playbackEngine.timeStamp);
											}
											if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_MP3) {
												itemPay.timeStamp = 26L;
											}
											if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_AAC
													&& playbackEngine.timeStamp >= 0) {
												itemPay.timeStamp = playbackEngine.timeStamp;
											}
											thread.addItemPayload(itemPay);
										}

										itemPay = null;
										// This break leaves only the tag loop; the chunk loop's
										// stop check then closes the socket and returns 0.
										if (thread.isStop()) {
											break;
										}
									}

									// Reads up to and including the first zero byte, which is
									// counted as the first of the 4 trailing size bytes; the other
									// 3 follow. The end of the stream ends the session.
									int errorData = in.readUnsignedByte();
									while (errorData != 0) {
										errorData = in.readUnsignedByte();
									}

									in.readFully(lenHeader);
									recvLen += 4;
								}
							}
						} else if (b == 8) {
							// Only full headers carry the message stream id bytes; for the other
							// formats headerNum is 0.
							if (!no_Frame_Length && (headerNum > 0)) {
								byte[] header = new byte[headerNum];
								in.readFully(header);
							}
							// A zero-length audio message has no body, so the next chunk is read.
							if (metaLen == 0) {
								continue;
							}
							if (metaLen > 50000) {
								socket.close();
								in.close();
								out.close();
								return -1;
							}

							// The first body byte is the FLV audio tag header: sound format in the
							// top four bits, then two bits of rate, one of sample size and one of
							// channels.
							firstByte = in.read();

							if (thread.isStop()) {
								break;
							}
							// ////////////////////获取码流解码相关信息/////////////////////////////////
							if (thread.m_getInitPara == 0) {
								thread.m_getInitPara = 1;
								String para = Integer.toBinaryString(firstByte);// 将整数转换成二进制
								while (para.length() < 8) {
									para = "0" + para;
								}

								String flvtype = para.substring(0, 4);
								// In the FLV audio header, sound formats 2 and 10 are MP3 and AAC.
								// Any other format ends the session with the unsupported code
								// before the codec is reported to the thread.
								if (flvtype.equals("0010")
										|| flvtype.equals("1010")) {
									playbackEngine.heartPara.container = "amf";
								} else {
									socket.close();
									in.close();
									out.close();
									return PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT;
								}

								if (flvtype.equals("0010")) {
									playbackEngine.heartPara.audio_Content = "mp3";
									playbackEngine.m_audioMode = PlayEngineManager.LIVE_TYPE_MP3;
								}

								if (flvtype.equals("1010")) {
									playbackEngine.heartPara.audio_Content = "aac";
									playbackEngine.m_audioMode = PlayEngineManager.LIVE_TYPE_AAC;
								}

								// 通知音频编码类型
								thread.notifyHaveDataType(playbackEngine.m_audioMode);
								LogUtils.DebugLog("PlayEngineManager " + "playbackEngine.m_audioMode  "
										+ playbackEngine.m_audioMode);

								String sampleRate = para.substring(4, 6);
								int intsamplerate = CommUtils.convert2int(sampleRate);
								// The case labels mirror the two-bit field's text, and a value
								// matching none leaves nSamplesPerSec unchanged.
								switch (intsamplerate) {
									case 0:
										playbackEngine.nSamplesPerSec = 5500;
										break;
									case 1:
										playbackEngine.nSamplesPerSec = 11025;
										break;
									case 10:
										playbackEngine.nSamplesPerSec = 22050;
										break;
									case 11:
										playbackEngine.nSamplesPerSec = 44100;
										break;
								}

								String bit = para.substring(6, 7);
								int intbit = CommUtils.convert2int(bit);
								if (intbit == 0) {
									playbackEngine.wBitsPerSample = 8;
								} else {
									playbackEngine.wBitsPerSample = 16;
								}

								String channel = para.substring(7, 8);
								int intchannel = CommUtils.convert2int(channel);
								if (intchannel == 0) {
									playbackEngine.nChannels = 1;
								} else {
									playbackEngine.nChannels = 2;
								}

								// The first AAC message is taken as the sequence header: a packet
								// type byte, then two bytes whose bits 5 to 8 are the sampling
								// frequency index and bits 9 to 12 the channel configuration.
								// Example: 0x12, 0x10 give index 4 and 2 channels, replacing the
								// channel count from the FLV header.
								if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_AAC) {
									int aacS0 = in.read();
									int aacS1 = in.read();
									String aacSeq1 = Integer.toBinaryString(aacS1);
									while (aacSeq1.length() < 8) {
										aacSeq1 = "0" + aacSeq1;
									}
									int aacS2 = in.read();
									String aacSeq2 = Integer.toBinaryString(aacS2);
									while (aacSeq2.length() < 8) {
										aacSeq2 = "0" + aacSeq2;
									}
									String aacSeq = aacSeq1 + aacSeq2;
									String sample_index = aacSeq.substring(5, 9);
									int intsample_index = Integer.valueOf(sample_index, 2);
									String aacchannel = aacSeq.substring(9, 13);
									int intaacchannel = Integer.valueOf(aacchannel, 2);

									playbackEngine.nChannels = intaacchannel;
									playbackEngine.aacSample_Index = intsample_index;

									playbackEngine.nChannels_decoder = playbackEngine.nChannels;
									// ///////////////////封装FLV文件格式//////////////////////////////////
									playbackEngine.flvRealFile = new byte[metaLen + 15];
									playbackEngine.flvRealFile[0] = (byte) 0x08;

									byte[] framesize = new byte[3];
									int temp = metaLen;
									// Writes metaLen big-endian from the last byte back, so only
									// its low 24 bits are kept.
									for (int i = framesize.length - 1; i > -1; i--) {
										framesize[i] = new Integer(temp & 0xff).byteValue();
										temp = temp >> 8;
									}
									playbackEngine.flvRealFile[1] = framesize[0];
									playbackEngine.flvRealFile[2] = framesize[1];
									playbackEngine.flvRealFile[3] = framesize[2];

									for (int loop = 4; loop < 11; loop++) {
										playbackEngine.flvRealFile[loop] = 0;
									}

									Integer it = new Integer(firstByte);
									playbackEngine.flvRealFile[11] = it.byteValue();
									it = new Integer(aacS0);
									playbackEngine.flvRealFile[12] = it.byteValue();
									it = new Integer(aacS1);
									playbackEngine.flvRealFile[13] = it.byteValue();
									it = new Integer(aacS2);
									playbackEngine.flvRealFile[14] = it.byteValue();

									// Four data bytes are already read (firstByte and the three
									// AAC bytes), and the rest of the body follows at offset 15.
									if (metaLen - 4 > 0)
									{
										byte[] aactmp = new byte[metaLen - 4];
										in.readFully(aactmp);
										System.arraycopy(aactmp, 0, playbackEngine.flvRealFile, 15, aactmp.length);
									}

									byte[] metainsize = new byte[4];
									temp = metaLen + 11;
									for (int i = metainsize.length - 1; i > -1; i--) {
										metainsize[i] = new Integer(temp & 0xff).byteValue();
										temp = temp >> 8;
									}
									System
											.arraycopy(metainsize, 0, playbackEngine.flvRealFile, metaLen + 11,
													metainsize.length);
									// The sequence header is kept only in flvRealFile and is never
									// queued as a payload.
									continue;
								}
							}

							// After firstByte the body must still hold at least one byte, so
							// metaLen 1 ends the session with -1.
							if (metaLen - 1 <= 0) {
								socket.close();
								in.close();
								out.close();
								return -1;
							}
							if (!thread.isStop()) {
								byte[] frame = new byte[metaLen - 1];
								in.readFully(frame);
								SolteTro_ItemPayload itemPay = new SolteTro_ItemPayload();
								itemPay.data = frame;
								itemPay.errorcode = 0;
								// Unlike the aggregate path, capacity here grows by the full
								// metaLen, firstByte included.
								playbackEngine.m_capacity += metaLen;
								playbackEngine.sendCapacityToUI(playbackEngine.m_capacity);
								if (itemPay.getLen() > 16) {
									if (thread.recordThread != null && thread.recordThread.isRecord()) {
										if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_MP3) {
											playbackEngine.timeStamp = 26;
										}
										thread.recordThread
												.writeFile(frame, metaLen, firstByte, playbackEngine.timeStamp);
									}
									if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_MP3) {
										itemPay.timeStamp = 26L;
									}
									if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_AAC && playbackEngine.timeStamp >= 0) {
										itemPay.timeStamp = playbackEngine.timeStamp;
									}
									thread.addItemPayload(itemPay);
								}
								itemPay = null;

								if (thread.isStop()) {
									break;
								}
							} else {
								break;
							}
						} else if (!thread.isStop()) {
							// For every other message type, the header bytes and the body are read
							// and dropped, except for the 6-byte type-4 message below.
							if (headerNum > 0) {
								byte[] header = new byte[headerNum];
								in.readFully(header);
							}
							if (metaLen == 0) {
								continue;
							}
							if (metaLen > 50000) {
								socket.close();
								in.close();
								out.close();
								return -1;
							}
							if (!thread.isStop()) {
								// The 6-byte type-4 body is read as 2 bytes, then 4. Unless those
								// 4 are 0, 0, 0, 1, a fixed 10-byte header is written, followed by
								// the same 4 bytes.
								if (b == 4 && metaLen == 6) {
									byte[] frame = new byte[2];
									in.readFully(frame);
									frame = new byte[4];
									in.readFully(frame);
									if (frame[0] == 0 && frame[1] == 0 && frame[2] == 0 && frame[3] == 1) {

									} else {
										LogUtils.DebugLog("PlayEngineManager " + "sendPing 0x42 00");
										out.write(0x42);
										out.write(0);
										out.write(0);
										out.write(0);
										out.write(0);
										out.write(0);
										out.write(6);
										out.write(0x04);
										out.write(0);
										out.write(0x07);
										out.write(frame);
									}
								} else {
									LogUtils.DebugLog("PlayEngineManager " + "sendPing metaLen " + metaLen);
									byte[] frame = new byte[metaLen];
									in.readFully(frame);
								}
							} else {
								break;
							}
						} else {
							break;
						}
					}

					// Reached only through breaks from the chunk loop, each taken when the thread
					// is stopped. The outer loop is left here, and the method returns 0 below.
					socket.close();
					in.close();
					out.close();
					break;
				}
				// Between connect parts a part header is sent, and the next part follows on the
				// next pass.
				byte[] connectHeader = playbackEngine.GetAMFConPartHeader();
				out.write(connectHeader);
			}
		} catch (Exception e) {
			// Any exception, including a read timeout or end of stream inside readFully, closes
			// whatever is open and returns -1.
			if (socket != null) {
				try {
					socket.close();
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			LogUtils.PST(e);

			return -1;
		}

		LogUtils.DebugLog("PlayEngineManager " + "RTMPProtocolThread run end ");
		return 0;
	}

	/**
	 * Reads and discards exactly len bytes through a buffer of at most 4096 bytes, so readFully
	 * throws EOFException if the stream ends first. The buffer is at least one byte, so a len of 0
	 * or less still makes a valid array while the loop does nothing. Example: len 10000 reads
	 * 4096, 4096, then 1808.
	 */
	private static void skipFully(DataInputStream in, int len) throws IOException {
		byte[] chunk = new byte[Math.max(1, Math.min(len, 4096))];
		while (len > 0) {
			int n = Math.min(len, chunk.length);
			in.readFully(chunk, 0, n);
			len -= n;
		}
	}
}
