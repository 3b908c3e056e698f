/*
 * Runs one live radio session over RTSP on a single TCP socket, either directly or through an HTTP
 * proxy tunnel opened with CONNECT, and hands the received audio on to the caller's
 * DataSupportLiveThread. runTask sends OPTIONS. Whether its reply carries the challenge tag picks
 * one of two request sequences (DESCRIBE, SETUP, parameter requests, PLAY). GetResponse reads
 * every reply, which counts as success only if it contains "200", and readContent reads the
 * described body. After PLAY, a loop reads interleaved '$' frames, skips stray text replies and
 * sends a keepalive about every 30 seconds. baseThread.isStop() is polled between almost every
 * step, so a stop ends the session with 0, while protocol failures and exceptions give -1.
 */
package cn.soltetro.utils;

import android.text.TextUtils;

import cn.soltetro.bean.SolteTro_ItemPayload;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class RtspProtocolThread {
	/**
	 * Returns 0 after a stop or a normal end, -1 on a failed step or any exception, and
	 * MSG_ARG2_PLAY_STATE_UNSUPPORT when the challenge branch cannot parse the described header;
	 * it also rewrites m_playData's address and host for custom stations and stores header and
	 * format data in engine fields.
	 */
	public static int runTask(PlaybackEngine engine, PlayEngineData m_playData, DataSupportLiveThread baseThread)
	{   // 播放线程
		LogUtils.DebugLog("PlayEngineManager RTSPThread run begin ");
		int result = 0;
		engine.rtspProtocol = 1;
		CommUtils.setThreadPrioritySecHigh();
		//挂通电台
		OutputStream os = null;
		DataInputStream dis = null;
		Socket socket = null;
		
		try {
			engine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_CONNECTION);

            // For stations not served by the radio server, the name is resolved through
            // getIPbyServer and both m_address and m_host are replaced, so every later request
            // line carries the IP; an empty result leaves the original name in place.
            if (!engine.isFromSrvRadio())
            {   // 非http域名的rtsp播放，自定义电台
                LogUtils.DebugLog("PlayEngineManager Rtsp_Protocol 使用自定义电台");
                String ip = PlaybackEngine.getIPbyServer(m_playData.m_address);
                if (!TextUtils.isEmpty(ip))
                {
                    m_playData.m_address = ip;
                    m_playData.m_host = ip;
                }
            }

			socket = new Socket();
			// The proxy branch connects to the fixed proxy endpoint, asks it with Basic
			// credentials (base64 of headerString) to tunnel to m_address:m_port, and must consume
			// the whole proxy reply before any RTSP bytes are sent.
			if (SolteTroConfig.isAllow()){
				String encodedLogin = BASE64Encoder.encode(SolteTroConfig.headerString.getBytes());
				InetSocketAddress isa  = null;
				isa = new InetSocketAddress(SolteTroConfig.PROXY_HOST,SolteTroConfig.PROXY_PORT_TCP);
				
				
				LogUtils.x("hls PlayEngineManager connect start isa: " + isa);
				socket.connect(isa, PlayEngineManager.SOCKET_TIMEOUT);
				LogUtils.x("hls PlayEngineManager connect end");
				socket.setSoTimeout(PlayEngineManager.SOCKET_TIMEOUT);
				socket.setKeepAlive(true);
				InetAddress serverAddr = null;
				LogUtils.x("hls 发送鉴权 PlayEngineManager Http_Protocol Domin " +m_playData.m_address  + " playData.m_port=" + m_playData.m_port + " playData.m_host " + m_playData.m_host 
						+ "playData.m_path " + m_playData.m_path);
				
				serverAddr = InetAddress.getByName(m_playData.m_address);
				
				isa = new InetSocketAddress(serverAddr.getHostAddress(),CommUtils.convert2int(m_playData.m_port));
				
				// 通过代理建立隧道
				StringBuilder sb = new StringBuilder();
				// The CONNECT target is m_address:m_port exactly as held now, so after the rewrite
				// above it names the resolved IP.
				sb.append("CONNECT ").append(m_playData.m_address + ":" +m_playData.m_port).append(" HTTP/1.1\r\n");
				sb.append("Host: ").append(m_playData.m_address + ":" +m_playData.m_port).append("\r\n");
				sb.append("Proxy-Connection: Keep-Alive\r\n");
				sb.append("Proxy-Authorization: Basic ").append(encodedLogin).append("\r\n\r\n");  
				String sendM  = sb.toString();
					
				LogUtils.x("hls sendM" + "CONNECT " + m_playData.m_address + ":" + m_playData.m_port);
				os =  socket.getOutputStream();
				dis = new DataInputStream(socket.getInputStream()); 
				os.write(sendM.getBytes());	
				
				byte[] buffer = new byte[1];
				StringBuffer stringBuffer = new StringBuffer(1024);
								
				int b = 0;
				int linend = 0;
				String vc_reader = "";
				
				// The proxy reply is read one byte at a time so that nothing beyond its header is
				// taken from the stream; a stop closes everything and returns 0, and end of stream
				// returns -1.
				while (true)
				{
					if(baseThread.isStop())
					{
						socket.close();
						dis.close();
						os.close();
						return 0;
					}
					
					b = dis.read(buffer);
					if(b < 0)
					{
						socket.close();
						dis.close();
						os.close();
						return -1;
					}					

					vc_reader = new String(buffer);
					stringBuffer.append(vc_reader);
					
					// Blank-line detection: a '\n' sets linend, and if the very next byte is '\r'
					// one more byte is read and the header is done; for "...OK\r\n\r\n" the first
					// '\n' sets linend, the following '\r' triggers the final read of '\n', while
					// any other byte resets linend to 0.
					if(linend == 1){
						if(vc_reader.equals("\r")){
							b = dis.read(buffer);
							vc_reader = new String(buffer);
							stringBuffer.append(vc_reader);
							LogUtils.x("hls PlayEngineManager response"+stringBuffer);
							break;
						}
						else{
							linend = 0;
						}
					}
					
					if(vc_reader.equals("\n"))
					{
						linend = 1;
					}
				}
				
			}
			else{
				InetAddress serverAddr = null;
				LogUtils.DebugLog("hls PlayEngineManager Http_Protocol Domin " +m_playData.m_address  + " playData.m_port=" + m_playData.m_port + " playData.m_host " + m_playData.m_host 
						+ "playData.m_path " + m_playData.m_path);
				serverAddr = InetAddress.getByName(m_playData.m_address);
				
				InetSocketAddress isa  = null;
				isa = new InetSocketAddress(serverAddr.getHostAddress(),CommUtils.convert2int(m_playData.m_port));
				LogUtils.DebugLog("hls PlayEngineManager connect start isa: " + isa);
				socket.connect(isa, PlayEngineManager.SOCKET_TIMEOUT);
				LogUtils.DebugLog("hls PlayEngineManager connect end");
				// a stalled server must not block a read past a stop
				socket.setSoTimeout(PlayEngineManager.SOCKET_TIMEOUT);
			}
			
			
			// Both branches end up here, so all RTSP messages travel on this one connection,
			// through the tunnel when the proxy is used.
			os =  socket.getOutputStream();
			dis = new DataInputStream(socket.getInputStream());
			  
			engine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_INTERACTION);

			StringBuilder sb = new StringBuilder();
			// OPTIONS addresses m_host, while every later request line uses m_address; the
			// remaining header values are sent exactly as written.
			sb.append("OPTIONS rtsp://").append(m_playData.m_host).append("/").append(m_playData.m_path).append(" RTSP/1.0\r\n");
			sb.append("CSeq: 1\r\n");
			sb.append("ClientChallenge: 9e26d33f2984236010ef6253fb1887f7\r\n");
			sb.append("PlayerStarttime: [28/03/2003:22:50:23 00:00]\r\n");
			sb.append("CompanyID: KnKV4M4I/B2FjJ1TToLycw==\r\n");
			sb.append("GUID: 00000000-0000-0000-0000-000000000000\r\n\r\n");
			String sendM  = sb.toString();
			LogUtils.DebugLog("PlayEngineManager sendM:" + sendM);
			
			os.write(sendM.getBytes());
			
			if(baseThread.isStop())
			{
				socket.close();
				dis.close();
				os.close();
				return 0;
			}

			String response = GetResponse(dis, baseThread);			
			LogUtils.DebugLog("PlayEngineManager response:" + response);

			// GetResponse yields "NoResponse" on end of stream or a stop before reading, which
			// contains no "200", so those cases leave through -1 here rather than through 0.
			if(response.indexOf("200") < 0)
			{
				socket.close();
				dis.close();
				os.close();
				return -1;
			}
				
			int ret = -1;
			String tag = "RealChallenge1:";
			ret = response.indexOf(tag);				
			LogUtils.DebugLog("PlayEngineManager response ret:" + ret);
			// No challenge tag in the OPTIONS reply selects the base64 header branch below; a
			// present tag selects the challenge branch at the else further down.
			if(ret < 0)
			{
				String sendDscribe = "DESCRIBE rtsp://" + m_playData.m_address + "/" +m_playData.m_path + " RTSP/1.0\r\nAccept: application/sdp\r\nCSeq: 2\r\n\r\n";
					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
				
				LogUtils.DebugLog("PlaybackEngine sendDscribe:" + sendDscribe);
				os.write(sendDscribe.getBytes());
					
				response = GetResponse(dis,baseThread);
				if(response.indexOf("200") < 0)
				{
					socket.close();
					dis.close();
					os.close();
					return -1;
				}
					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
					
				// GetContentLengthJNI takes the body length from the DESCRIBE reply header; a
				// negative value ends the session, otherwise readContent takes exactly that many
				// bytes, which are still base64 text at this point.
				int len = engine.GetContentLengthJNI(response.getBytes());
				if(len < 0)
				{
					socket.close();
					dis.close();
					os.close();
					return -1;
				}
				byte[] asfheader64	= readContent(dis, len);
					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
				byte[] asfHeader = engine.Base64Decode(asfheader64);
				
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
				engine.wmaHeader = asfHeader;
				// The stored header length comes from engine.RtspHeaderLen, not from
				// asfHeader.length, and AnalyseFromHeaderJNI later uses the same field.
				engine.wmaHeaderLen = engine.RtspHeaderLen;
					
				byte[] control0 = engine.GetControl0(asfheader64);
				byte[] control = engine.GetControl(asfheader64);
				String Scontrol = new String(control);
				String Scontrol0 = new String(control0);
				
				String sendPARAMETER = "";
				if(TextUtils.isEmpty(Scontrol0)){
					sendPARAMETER = "GET_PARAMETER rtsp://" + m_playData.m_address + "/" + m_playData.m_path +" RTSP/1.0\r\nCSeq: 3\r\n\r\n";
				}
				else{
					sendPARAMETER = "GET_PARAMETER " + Scontrol0 + " RTSP/1.0\r\nCSeq: 3\r\n\r\n";
				}
					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
				
				LogUtils.DebugLog("PlaybackEngine sendPARAMETER:" + sendPARAMETER);
				os.write(sendPARAMETER.getBytes());
					
				response = GetResponse(dis,baseThread);
					
				if(response.indexOf("200") < 0)
				{
					socket.close();
					dis.close();
					os.close();
					return -1;
				}

				String sendSetup = "";
				if(TextUtils.isEmpty(Scontrol0)){
					// The transport asks for interleaved channels 0-1 on this same TCP connection,
					// which is why the data loop reads '$'-framed packets from dis instead of
					// opening another socket.
					sendSetup = "SETUP rtsp://" + m_playData.m_address +"/"+ m_playData.m_path + "/" +Scontrol + " RTSP/1.0\r\nCSeq: 4\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1;ssrc=183ad6d6;mode=PLAY\r\n\r\n";
				}
				else{
					sendSetup = "SETUP " + Scontrol0+ "/" +Scontrol + " RTSP/1.0\r\nCSeq: 4\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1;ssrc=183ad6d6;mode=PLAY\r\n\r\n";
				
				}
					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
				
				LogUtils.DebugLog("PlaybackEngine sendSetup:" + sendSetup);
				os.write(sendSetup.getBytes());
				response = GetResponse(dis,baseThread);
					
				if(response.indexOf("200") < 0)
				{
					socket.close();
					dis.close();
					os.close();
					return -1;
				}
					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
				
				// The session id is cut from the SETUP reply and must be echoed in PLAY and in
				// every keepalive.
				byte[] sessionid = engine.GetSessionID(response.getBytes());
				String session = new String(sessionid);
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}

				String sendPlay  = "";
				if(TextUtils.isEmpty(Scontrol0)){
					sendPlay = "PLAY rtsp://" + m_playData.m_address +"/"+ m_playData.m_path +" RTSP/1.0\r\nSession: " + session + "\r\nCSeq: 5\r\nRange: npt=0.000-\r\n\r\n";
				}
				else{
					sendPlay = "PLAY " + Scontrol0 + " RTSP/1.0\r\nSession: "+session + "\r\nCSeq: 5\r\nRange: npt=0.000-\r\n\r\n";
					
				}
					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
				
				LogUtils.DebugLog("PlaybackEngine sendPlay:" + sendPlay);
				os.write(sendPlay.getBytes());
				response = GetResponse(dis,baseThread);
					
				if(response.indexOf("200") < 0)
				{
					socket.close();
					dis.close();
					os.close();
					return -1;
				}
					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
				
				// 每30秒发送一次 GET_PARAMETER 保活
				int SeqNumber = 6;					
				// Handshake requests used CSeq 1 to 5, so keepalives in this branch start at 6
				// (SeqNumber) and count up by one per send.
				int vRtpPayloadLen = 0;
				byte[] pay = null;
				int firsttime = 0;
					
				long currenttime = 0;
				long ltime = 0;
				long temp = 0;
					
				byte [] buffer = new byte[1];
				int b = 0;
				int linend = 0;
				String vc_reader = "";
				
				engine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_BUFFERING);		
                waveFormatEx wfEx = new waveFormatEx();
                
                engine.heartPara.container = "asf";
                engine.heartPara.audio_Content = "wma";
                
				while (!baseThread.isStop())
				{					
					// The clock restarts whenever firsttime is 0, and firsttime is cleared after
					// each keepalive; with whole seconds, a start at t=100 sends at t=131 (31 >
					// 30), and since the check runs once per frame a long blocking read delays it.
					if(firsttime == 0)
					{
						firsttime = 1;
						currenttime = System.currentTimeMillis()/1000;
					}
						
					ltime = System.currentTimeMillis()/1000;
					temp = ltime - currenttime;
					if(temp > 30)
					{
						firsttime = 0;
						String sendPARA = "";
						if(TextUtils.isEmpty(Scontrol0)){
							sendPARA = "GET_PARAMETER rtsp://" + m_playData.m_address +"/"+ m_playData.m_path +" RTSP/1.0\r\nAccept-Charset: UTF-8, *;q=0.1\r\nX-Accept-Authentication: Negotiate, NTLM, Digest, Basic\r\nAccept-Language: zh-cn, *;q=0.1\r\nSession: "+session + "\r\nCSeq: " + SeqNumber + "\r\n\r\n";
						}
						else{
							sendPARA = "GET_PARAMETER " + Scontrol0 + " RTSP/1.0\r\nAccept-Charset: UTF-8, *;q=0.1\r\nX-Accept-Authentication: Negotiate, NTLM, Digest, Basic\r\nAccept-Language: zh-cn, *;q=0.1\r\nSession: "+session + "\r\nCSeq: " + SeqNumber + "\r\n\r\n";
						}

						os.write(sendPARA.getBytes());
						SeqNumber++;
					}
					
					// An interleaved frame starts with four bytes: '$', a channel byte and a
					// 16-bit length at offset 2 read by get16M; readFully waits for all four and
					// throws EOFException at end of stream, which the catch turns into -1.
					byte[] pre	= new byte[4];								
					dis.readFully(pre);
						
					if(baseThread.isStop())
					{
						break;
					}

					// 非 '$' 开头的交错帧：跳过到空行为止的文本应答
					if(pre[0] != '$')
					{
						if(baseThread.isStop())
						{
							break;
						}

						// The four bytes already read belong to a text reply, such as an answer to
						// a keepalive; the rest is read byte by byte up to its blank line with the
						// same detection as GetResponse and discarded.
						linend = 0;

						while (true)
						{
							if(baseThread.isStop())
							{
								break;
							}
							
							b = dis.read(buffer);
							if(b < 0)
							{
								break;
							}								
							
							vc_reader = new String(buffer);
							
							if(linend == 1){
								if(vc_reader.equals("\r")){
									b = dis.read(buffer);
									break;
								}
								else{
									linend = 0;
								}
							}
							if(vc_reader.equals("\n"))
							{
								linend = 1;
							}
						}
							
						continue;
							
					}
					vRtpPayloadLen = (engine.get16M(pre,2));
					if(baseThread.isStop())
					{
						break;
					}
					
					// A negative length closes the connection and returns 0, the same code as a
					// stop.
					if(vRtpPayloadLen < 0)
					{
						socket.close();
						dis.close();
						os.close();
						return 0;
					}
					
					// 流量统计
					engine.m_capacity += vRtpPayloadLen;
					engine.sendCapacityToUI(engine.m_capacity);
					pay	= new byte[vRtpPayloadLen];
						
					if(baseThread.isStop())
					{
						break;
					}
					
					dis.readFully(pay);
						
					if(baseThread.isStop())
					{
						break;
					}
					
					// The packet length is the 16-bit value at offset 14 of the payload minus 4,
					// so a field value of 1504 makes GetRtspPacket return a 1500-byte packet,
					// which is also what a recording receives.
					int vAsfPacketLen = engine.get16M(pay,14)-4;
					byte[] packet = engine.GetRtspPacket(pay,vAsfPacketLen);
					
					if(baseThread.isStop())
					{
						break;
					}
					engine.m_recordPacketLen = vAsfPacketLen;
					byte[] payloadBuf = engine.AnalysePayloadJNI(packet, vAsfPacketLen, 0);
					
					// AnalysePayloadJNI reports its output size in engine.payloadLen; zero means
					// the frame produced nothing, so nothing is queued for it.
					if(engine.payloadLen == 0)
					{
						continue;
					}
					
					//数据解析
					if(baseThread.m_getInitPara == 0)
					{
						len = engine.AnalyseFromHeaderJNI(asfHeader, engine.RtspHeaderLen,engine.payloadLen);
						if(len < 0)
						{
							socket.close();
							dis.close();
							os.close();
							return -1;
						}
						wfEx.cbSize = engine.cbSize;
                        wfEx.encoudOptPara = engine.encoudOptPara;
                        wfEx.nAvgBytesPerSec = engine.nAvgBytesPerSec;
                        wfEx.nBlockAlign = engine.nBlockAlign;
                        wfEx.nChannels = engine.nChannels;
						wfEx.nSamplesPerSec = engine.nSamplesPerSec;
                        wfEx.wBitsPerSample = engine.wBitsPerSample;
                        wfEx.wFormatTag = engine.wFormatTag;
                        
                        baseThread.notifyHaveDataType(engine.wFormatTag);
						
						baseThread.m_getInitPara = 1;
					}

					// Each payload is wrapped with the shared format and the current engine
					// timestamp; when recording is on, the raw packet is written before the item
					// is queued.
					SolteTro_ItemPayload itemPay = new SolteTro_ItemPayload();
					itemPay.data = payloadBuf;
					itemPay.errorcode = 0;
					itemPay.wf = wfEx;
                    itemPay.timeStamp = engine.timeStamp;
                    
                    if (baseThread.recordThread != null && baseThread.recordThread.isRecord())
					{	//执行到此处保存数据
						baseThread.recordThread.writeFile(packet);
					}
					baseThread.addItemPayload(itemPay);
					itemPay = null;
					if(baseThread.isStop())
					{
						break;
					}
				}				
			}else{					
				// This branch announces its audio mode to the thread before the handshake, while
				// the other branch does so only after the first payload.
				engine.m_audioMode = PlayEngineManager.LIVE_TYPE_RA;
				baseThread.notifyHaveDataType(engine.m_audioMode);
				
				byte[] challenge1 = new byte[64];				
				LogUtils.DebugLog("PlayEngineManager PlayEngineManager.LIVE_TYPE_RA " + tag);
				// getStrV copies the value after the challenge tag into challenge1, which
				// realChecksum below turns into challenge2 and a checksum for the SETUP header,
				// with lengths taken from engine.challenge2Len and engine.checksumLen.
				engine.getStrV(response.getBytes(), challenge1, tag.getBytes());
				LogUtils.DebugLog("PlayEngineManager getStrV");
				String sendDscribe = "DESCRIBE rtsp://" + m_playData.m_address + "/" +m_playData.m_path + " RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n";

					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
				
				LogUtils.DebugLog("PlayEngineManager sendDscribe:" + sendDscribe);
				os.write(sendDscribe.getBytes());
				response = GetResponse(dis,baseThread);
				LogUtils.DebugLog("PlayEngineManager response:" + response);
				if(response.indexOf("200") < 0)
				{
					socket.close();
					dis.close();
					os.close();
					return -1;
				}
					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
					
				int len = engine.GetContentLengthJNI(response.getBytes());
				if(len < 0)
				{
					socket.close();
					dis.close();
					os.close();
					return -1;
				}
					
				LogUtils.DebugLog("PlayEngineManager len:" + len);
				// Here the body is kept undecoded as a string in engine.raAsfHeader, with its
				// length in raAsfHeaderLength.
				byte[] asfheader64	= readContent(dis, len);
				
				engine.raAsfHeaderLength = len;
				engine.raAsfHeader = new String(asfheader64);
					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
				
				int res = -1;
				res = engine.GetpHdr(asfheader64);

				byte[] setT = engine.GetSetT(asfheader64);
				byte[] setT2 = engine.GetSetT2(asfheader64);					
				
				LogUtils.DebugLog("PlayEngineManager GetpHdr res:" + res + " nSamplesPerSec " + engine.nSamplesPerSec);
				// The 16-bit default is applied before res is checked, so it holds even when
				// parsing fails.
				if(engine.wBitsPerSample == 0)
					engine.wBitsPerSample = 16;
				
				// A failed header parse returns the unsupported state instead of -1, so the caller
				// can tell an unplayable stream from a network failure.
				if(res < 0)
				{
					socket.close();
					dis.close();
					os.close();
					return PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT;
				}
					
				String SetT = new String(setT);					
				byte[] challenge2 = new byte[64];				
				byte[] checksum = new byte[34];				
				engine.realChecksum(challenge2, checksum, challenge1);
					
				String schallenge2 = new String(challenge2,0,engine.challenge2Len);
				String schecksum = new String(checksum,0,engine.checksumLen);					

				// The transport offers two alternatives, both over this TCP connection.
				String sendSetup = "SETUP rtsp://" + m_playData.m_address + "/" +m_playData.m_path +"/" + SetT + " RTSP/1.0\r\nCSeq: 3\r\nRealChallenge2: " + schallenge2 + ", sd=" + schecksum + "\r\nTransport: x-pn-tng/tcp;mode=play,rtp/avp/tcp;unicast;mode=play\r\n\r\n";
				LogUtils.DebugLog("PlayEngineManager sendSetup:" + sendSetup);
			
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
					
				os.write(sendSetup.getBytes());					
				response = GetResponse(dis,baseThread);
				LogUtils.DebugLog("PlayEngineManager response:" + response);
				if(response.indexOf("200") < 0)
				{
					socket.close();
					dis.close();
					os.close();
					return -1;
				}
					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
				
				byte[] sessionid = engine.GetSessionID(response.getBytes());
				String session = new String(sessionid);					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
					
				// 第二路流与第一路不同时再 SETUP 一次
				if(setT2 != null)
				{
					// The second SETUP carries the session and CSeq 4; when it is skipped, CSeq 4
					// is simply unused and SET_PARAMETER still sends 5.
					String SetT2 = new String(setT2);
					if(!SetT2.equals(SetT))
					{
						sendSetup = "SETUP rtsp://" + m_playData.m_address + "/" +m_playData.m_path +"/" + SetT2 + " RTSP/1.0\r\nCSeq: 4\r\nTransport: x-pn-tng/tcp;mode=play\r\nSession: " + session + "\r\n\r\n";
						os.write(sendSetup.getBytes());
						response = GetResponse(dis,baseThread);											
						if(response.indexOf("200") < 0)
						{
							socket.close();
							dis.close();
							os.close();
							return -1;
						}
						
						if(baseThread.isStop())
						{
							socket.close();
							dis.close();
							os.close();
							return 0;
						}
					}	
				}
				// The subscription asks for rules 0 and 1 on both streams 0 and 1; PLAY then takes
				// CSeq 6.
				String sendPARA0 = "SET_PARAMETER rtsp://" + m_playData.m_address + "/" +m_playData.m_path + " RTSP/1.0\r\nCSeq: 5\r\n"
													 +"Subscribe: stream=0;rule=0,stream=0;rule=1,stream=1;rule=0,stream=1;rule=1\r\n"
													 +"Session: "+session+"\r\n\r\n";
				os.write(sendPARA0.getBytes());
				response = GetResponse(dis,baseThread);					
				if(response.indexOf("200") < 0)
				{
					socket.close();
					dis.close();
					os.close();
					return -1;
				}					
					
				String sendPlay = "PLAY rtsp://" + m_playData.m_address +"/"+ m_playData.m_path + " RTSP/1.0\r\nCSeq: 6\r\n"
													+"User-Agent: RealMedia Player HelixDNAClient/15.0.2.72 (win32)\r\n"
													+"Session: " + session + "\r\nRange: npt=0-\r\n\r\n";
					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
				
				LogUtils.DebugLog("PlayEngineManager sendPlay:" + sendPlay);
				os.write(sendPlay.getBytes());						
				response = GetResponse(dis,baseThread);
				LogUtils.DebugLog("PlayEngineManager response:" + response);
				if(response.indexOf("200") < 0)
				{
					socket.close();
					dis.close();
					os.close();
					return -1;
				}
					
				if(baseThread.isStop())
				{
					socket.close();
					dis.close();
					os.close();
					return 0;
				}
					
				int vRtpPayloadLen = 0;
				byte[] pay = null;
				byte[] payloadBuf = null;
				int firsttime = 0;
					
				long currenttime = 0;
				long ltime = 0;
				long temp = 0;
					
				// 每30秒发送一次 SET_PARAMETER Ping 保活
				int CSeq = 7;
				byte [] buffer = new byte[1];
				int b = 0;
				int linend = 0;
				String vc_reader = "";
				
				engine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_BUFFERING);
                engine.m_durationTime = 0;
                
                engine.heartPara.container = "ra";
                engine.heartPara.audio_Content = "ra";
                int decodeRet = 0;
                String sendPARA = "";
				while (!baseThread.isStop())
				{				
					byte[] pre	= new byte[4];								
					dis.readFully(pre);;
					
					if(baseThread.isStop())
					{
						break;
					}
					// 其他通道的交错帧：跳过它的数据
					if(pre[0] == '$' && pre[1] != '\0')
					{
						// Only channel 0 frames go on to decoding; frames on any other channel are
						// read by their length and thrown away.
						dis.readFully(new byte[engine.get16M(pre,2)]);
						continue;
					}
					// 不是交错帧：跳过到空行为止的文本应答
					if(pre[0] != '$')
					{
						if(baseThread.isStop())
						{
							break;
						}

						linend = 0;

						while (true)
						{
							if(baseThread.isStop())
							{
								break;
							}
							
							b = dis.read(buffer);
							if(b < 0)
							{
								break;
							}								
							
							vc_reader = new String(buffer);
							
							if(linend == 1){
								if(vc_reader.equals("\r")){
									b = dis.read(buffer);
									break;
								}
								else{
									linend = 0;
								}
							}
							if(vc_reader.equals("\n"))
							{
								linend = 1;
							}
						}
							
						continue;
							
					}
					
					if(baseThread.isStop())
					{
						break;
					}
					
					
					// The full frame length is used for the read, before any adjustment below.
					vRtpPayloadLen = engine.get16M(pre,2);
					
					pay	= new byte[vRtpPayloadLen];
					
					if(baseThread.isStop())
					{
						break;
					}
					
					dis.readFully(pay);
					if(baseThread.isStop())
					{
						break;
					}

					payloadBuf = null;
					// GetRaPacketData extracts the data from the frame; when the first byte is not
					// 64 the counted length drops by 9, so a 300-byte frame is counted, decoded
					// and recorded as 291 bytes.
					payloadBuf = engine.GetRaPacketData(pay, vRtpPayloadLen);
					if(pay[0]!=64)
						vRtpPayloadLen = vRtpPayloadLen - 9;
					// 流量统计
					engine.m_capacity += vRtpPayloadLen;
					engine.sendCapacityToUI(engine.m_capacity);
					// Once a stop is seen, decodeRet becomes 1 and stays 1, so the decode call
					// made after the stop is flagged, and the loop then breaks below.
					if(baseThread.isStop())
					{
						decodeRet = 1;
					}
					engine.DecodeRaData(payloadBuf, vRtpPayloadLen, decodeRet);
						
					// 保存原始码流
					if (baseThread.recordThread != null && baseThread.recordThread.isRecord())
					{	//执行到此处保存数据
						baseThread.recordThread.writeFile(payloadBuf, vRtpPayloadLen);
					}
					
					if(baseThread.isStop())
					{
						break;
					}
										
					if(firsttime == 0)
					{
						firsttime = 1;
						currenttime = System.currentTimeMillis()/1000;
					}
						
					ltime = System.currentTimeMillis()/1000;
					temp = ltime - currenttime;
					// The keepalive here is checked after decoding, so one is sent only when a
					// frame arrives at least 31 whole seconds after the clock was last started.
					if(temp > 30)
					{
						firsttime = 0;
						sendPARA = "SET_PARAMETER * RTSP/1.0\r\n" +
								"CSeq: " + CSeq + "\r\n" +
								"Ping: Pong\r\n" +
								"Session: " + session + "\r\n\r\n";
						
						os.write(sendPARA.getBytes());
						CSeq++;
					}
					
				}
				
			}
						
			// Reached when a data loop ends because of a stop; the streams are closed and result,
			// still 0, is returned after the end log.
			socket.close();
			dis.close();
			os.close();
		} catch (Exception e) {
			// Any exception, including a socket read timeout or EOFException from readFully,
			// closes the socket and then any stream that was opened, and returns -1.
			if(socket!=null)
			{
				try {
					socket.close();
					if(dis!=null)
					{
						dis.close();
					}
					if(os!=null)
					{
						os.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return -1;
		}
		LogUtils.DebugLog("PlayEngineManager RTSPThread run end ");
		return result;			
	}
// 按实际到达的数据读取指定长度的应答体
private static byte[] readContent(DataInputStream inputStream, int len) throws IOException{
	 // Reads exactly len bytes in reads of at most 8192 bytes, because a single read may return
	 // fewer than asked; for len 20000 with full reads that is 8192, 8192 and 3616 bytes.
	 byte[] chunk = new byte[8192];
	 // The buffer starts no larger than len, so len 0 gives an empty array without reading
	 // anything.
	 ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunk.length));
	 int remaining = len;
	 while (remaining > 0)
	 {
		 int n = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
		 if(n < 0)
		 {
			 // A stream that ends early throws instead of returning a short body, and runTask's
			 // catch turns this into -1.
			 throw new EOFException();
		 }
		 out.write(chunk, 0, n);
		 remaining -= n;
	 }
	 return out.toByteArray();
}
// 读取应答头，直到空行结束
public static String GetResponse(DataInputStream inputStream, DataSupportLiveThread baseThread) throws IOException{
	 // Reading one byte at a time stops exactly at the header's blank line and leaves any body in
	 // the stream for readContent.
	 byte [] buffer = new byte[1];
	 StringBuffer stringBuffer = new StringBuffer(512);
	 	 
	 int b = 0;
	 int linend = 0;
	 	 
	 String vc_reader = "";
	 
	 // A stop before reading returns "NoResponse"; a stop during the loop instead returns whatever
	 // text had arrived so far.
	 if(baseThread.isStop())
	 {
		 return "NoResponse";
	 }
		 
	 while (!baseThread.isStop())
	 {
		 b = inputStream.read(buffer);
		 if(b < 0)
		 {
			 return "NoResponse";
		 }		
			 
		 vc_reader = new String(buffer);
		 stringBuffer.append(vc_reader); 
			 
		 if (linend == 1) {
			 if (vc_reader.equals("\r")) {
				 // The byte after the closing '\r' is read and appended so the returned text ends
				 // with the whole blank line and the next read starts at the body.
				 b = inputStream.read(buffer);
				 vc_reader = new String(buffer);
				 stringBuffer.append(vc_reader);
				 break;
			 }else {
				 linend = 0;
			 }
		 }
		
		 if(vc_reader.equals("\n")){
			 linend = 1;
		 }	 			 
	}
	   
	 // The returned text includes the status line and every header line with their line endings,
	 // which callers search with indexOf.
	 String response = stringBuffer.toString();
	 return response;
}

}
