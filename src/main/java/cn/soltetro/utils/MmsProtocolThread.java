package cn.soltetro.utils;

import android.text.TextUtils;

import cn.soltetro.bean.SolteTro_ItemPayload;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;

public class MmsProtocolThread{

	public static int runTask(PlaybackEngine playbackEngine, PlayEngineData playData, DataSupportLiveThread thread){
		LogUtils.DebugLog("PlayEngineManager MMSThread run begin playData.m_port " + playData.m_port);
		playbackEngine.mmsProtocol = 1;
		int ret;
		int SequenceNumber = 0;
		int stream_ids0;
		int stream_ids01;
		int headerLen = 0;
		int StreamIdsNum = 0;

		CommUtils.setThreadPrioritySecHigh();//将此线程设置为高运行运行级别 ，准备基CPU时间

		// 得到服务器数据流
		Socket socket = null;
		OutputStream os = null;
		DataInputStream is = null;

		try {
			Authenticator.setDefault(new Authenticator() {
				// override the password authentication inline to return empty credentials
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication("", "".toCharArray());
				}
			});

			socket = new Socket();

			playbackEngine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_CONNECTION);

			if(!playbackEngine.isFromSrvRadio()){
				LogUtils.DebugLog("PlayEngineManager MMS_Protocol 使用自定义电台");
				String address = PlaybackEngine.getIPbyServer(playData.m_address);
				if(!TextUtils.isEmpty(address)){
					playData.m_address = address;
					playData.m_host = address;
				}
			}
			String headerString;
			String encodedHeader;

			InetSocketAddress isa = null;
			if(SolteTroConfig.isAllow()){
				headerString = SolteTroConfig.headerString;

				encodedHeader = BASE64Encoder.encode(headerString.getBytes());
				isa = new InetSocketAddress(SolteTroConfig.PROXY_HOST, SolteTroConfig.PROXY_PORT_TCP);
				LogUtils.x("hls PlayEngineManager connect start isa: " + isa);
				socket.connect(isa,  PlayEngineManager.SOCKET_TIMEOUT);
				LogUtils.x("hls PlayEngineManager connect end");
				socket.setSoTimeout(PlayEngineManager.SOCKET_TIMEOUT);
				socket.setKeepAlive(true);
				InetAddress serverAddr = null;
				LogUtils.x("hls 发送鉴权 PlayEngineManager Http_Protocol Domin "+playData.m_address+" playData.m_port=" + playData.m_port + " playData.m_host "+playData.m_host+
						"playData.m_path "+playData.m_path);
				serverAddr = InetAddress.getByName(playData.m_address);
				isa = new InetSocketAddress(serverAddr.getHostAddress(),CommUtils.convert2int(playData.m_port));

				String sendM = "CONNECT " +playData. m_address +":"+ playData.m_port +" HTTP/1.1\r\n" +
						"Host: " +playData. m_address +":"+ playData.m_port + "\r\n" +
						"Proxy-Connection: Keep-Alive\r\n"+
						"Proxy-Authorization: Basic " + encodedHeader + "\r\n\r\n";

				// 不记录鉴权信息
				LogUtils.x("hls " + "sendM" + "CONNECT " + playData.m_address + ":" + playData.m_port);

				os = socket.getOutputStream();
				is = new DataInputStream(socket.getInputStream());

				os.write(sendM.getBytes());

				byte[] buffer = new byte[1];
				StringBuffer response = new StringBuffer(1024);
				int b = 0;
				//线程停止退出
				//上面已设置了超时时间，此处就不需要再更改超时时间了。
				String vc_reader = "";
				int linend = 0;
				while (true) {
					if (thread.isStop()) {
						socket.close();
						is.close();
						os.close();
						return 0;
					}
					b = is.read(buffer);
					if (b < 0) {
						socket.close();
						is.close();
						os.close();
						return -1;
					}

					vc_reader = new String(buffer);
					response.append(vc_reader);
					if (linend == 1 && vc_reader.equals("\r")) {
						b = is.read(buffer);
						vc_reader = new String(buffer);
						response.append(vc_reader);
						LogUtils.x("hls PlayEngineManager response" + response);
						break;
					}
					if (vc_reader.equals("\n")) {
						linend = 1;
					} else {
						linend = 0;
					}
				}


			} else {
				// 连接 服务器
				InetAddress serverAddr = null;
				LogUtils.DebugLog("hls PlayEngineManager Http_Protocol Domin "+playData.m_address+" playData.m_port=" + playData.m_port + " playData.m_host "+playData.m_host+
						"playData.m_path "+playData.m_path);
				serverAddr = InetAddress.getByName(playData.m_address);
				isa = new InetSocketAddress(serverAddr.getHostAddress(),CommUtils.convert2int(playData.m_port));

				LogUtils.DebugLog("hls PlayEngineManager connect start isa: " + isa);
				socket.connect(isa,  PlayEngineManager.SOCKET_TIMEOUT);
				LogUtils.DebugLog("hls PlayEngineManager connect end");
				socket.setSoTimeout(PlayEngineManager.SOCKET_TIMEOUT);
				socket.setKeepAlive(true);
			}

			playbackEngine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_INTERACTION);

			os = socket.getOutputStream();
			is = new DataInputStream(socket.getInputStream());

			// 发送首次握手命令1
			String sendM = "\u001c\u0003NSPlayer/7.0.0.1956; {33715801-BAB3-9D85-24E9-03B90328270A}; Host: "+ playData.m_host;
			byte[] send034 = playbackEngine.stringutf16(sendM.getBytes(), sendM.length());
			byte[] sendReal  = playbackEngine.SendCommand(send034, SequenceNumber++, 1,0, 262155,(sendM.length()*2)+2);
			os.write(sendReal);

			if (thread.isStop()) {
				socket.close();
				is.close();
				os.close();
				return 0;
			}

			//2 read得到接收服务器数据后，再发送命令
			byte[] buffer = new byte[255];
			ret = is.read(buffer, 0, 255);
			if (ret < 0) {
				socket.close();
				is.close();
				os.close();
				return -1;
			}

			//2 发送客户端登录命令
			sendM = "\u0002\0\\\\192.168.0.1\\TCP\\1037";
			byte[] send2 = playbackEngine.stringutf16(sendM.getBytes(), 24);

			if (thread.isStop()) {
				socket.close();
				is.close();
				os.close();
				return 0;
			}
			byte[] send3 = playbackEngine.stringutf16f8(buffer, ret, send2, send2.length);
			if (thread.isStop()) {
				socket.close();
				is.close();
				os.close();
				return 0;
			}
			byte[] sendReal1 = playbackEngine.SendCommand(send3, SequenceNumber++, 2,0, 0,(28*2)+2);
			if (thread.isStop()) {
				socket.close();
				is.close();
				os.close();
				return 0;
			}
			os.write(sendReal1);

			if (thread.isStop()) {
				socket.close();
				is.close();
				os.close();
				return 0;
			}
			//2 读取服务器回应后，再发送命令
			byte[] buffer96 = new byte[255];
			ret = is.read(buffer96, 0, 255);
			if (ret < 0) {
				socket.close();
				is.close();
				os.close();
				return -1;
			}

			//2 发送请求路径命令
			sendM = playData.m_path;
			byte[] send4 = playbackEngine.stringutf16(sendM.getBytes(), playData.m_path.length());
			byte[] send5 = playbackEngine.stringutf16f8(buffer96, ret, send4, send4.length);
			sendReal  = playbackEngine.SendCommand(send5, SequenceNumber++, 5,0, 0,(playData.m_path.length()*2)+10);
			if (thread.isStop()) {
				socket.close();
				is.close();
				os.close();
				return 0;
			}
			os.write(sendReal);

			if (thread.isStop()) {
				socket.close();
				is.close();
				os.close();
				return 0;
			}

			// 读取服务器回应
			byte[] bufferReceive15 = new byte[255];
			ret = is.read(bufferReceive15, 0, 255);
			if (ret < 0) {
				socket.close();
				is.close();
				os.close();
				return -1;
			}

			if (thread.isStop()) {
				socket.close();
				is.close();
				os.close();
				return 0;
			}

			byte[] StrSend15 = playbackEngine.Get15SendString(send5, send5.length);

			if (thread.isStop()) {
				socket.close();
				is.close();
				os.close();
				return 0;
			}

			sendReal = playbackEngine.SendCommand(StrSend15, SequenceNumber++, 21,1, 0,5*8);
			if (thread.isStop()) {
				socket.close();
				is.close();
				os.close();
				return 0;
			}
			os.write(sendReal);

			if (thread.isStop()) {
				socket.close();
				is.close();
				os.close();
				return 0;
			}

			//2 接收循环，判断读取是否为ASF头命令，不是，继续循环
			while(true){

				if (thread.isStop()) {
					socket.close();
					is.close();
					os.close();
					return 0;
				}

				byte[] preheader = new byte[8];
				is.readFully(preheader);
				if (preheader[4] == 2) {
					//2处理接收的ASF头命令
					if (thread.isStop()) {
						socket.close();
						is.close();
						os.close();
						return 0;
					}
					int packetlen = playbackEngine.GetPacketLen(preheader);
					if (packetlen < 0 || packetlen > 50000) {
						socket.close();
						is.close();
						os.close();
						return -1;
					}

					byte[] AsfHeaderTemp = new byte[packetlen];

					if (thread.isStop()) {
						socket.close();
						is.close();
						os.close();
						return 0;
					}
					is.readFully(AsfHeaderTemp);

					if (thread.isStop()) {
						socket.close();
						is.close();
						os.close();
						return 0;
					}
					playbackEngine.DealMMSHeader(AsfHeaderTemp, packetlen,headerLen);

					headerLen += packetlen;

					byte[] strAsfHeaderTmp = playbackEngine.GetMMSASFHeader(headerLen);

					if (thread.isStop()) {
						socket.close();
						is.close();
						os.close();
						return 0;
					}
					final int length = headerLen - 1;
					if (strAsfHeaderTmp[length] == 1 && strAsfHeaderTmp[length - 1] == 1) {
						if (thread.isStop()) {
							socket.close();
							is.close();
							os.close();
							return 0;
						}
						byte[] strAsfHeader = playbackEngine.GetMMSASFHeader(headerLen);

						if (thread.isStop()) {
							socket.close();
							is.close();
							os.close();
							return 0;
						}
						playbackEngine.interpheader(strAsfHeader, headerLen,StreamIdsNum);
						StreamIdsNum = 1;

						if (thread.isStop()) {
							socket.close();
							is.close();
							os.close();
							return 0;
						}
						stream_ids0 = playbackEngine.Getstreamids();
						if (thread.isStop()) {
							socket.close();
							is.close();
							os.close();
							return 0;
						}

						byte[] StrSend33 = playbackEngine.Get33SendString(sendReal, sendReal.length);
						sendReal  = playbackEngine.SendCommand(StrSend33, SequenceNumber++, 51,StreamIdsNum, stream_ids0<<16 | 0xffff,(StreamIdsNum-1)*6+2);
						if (thread.isStop()) {
							socket.close();
							is.close();
							os.close();
							return 0;
						}
						os.write(sendReal);
						if (thread.isStop()) {
							socket.close();
							is.close();
							os.close();
							return 0;
						}

						playbackEngine.wmaHeader = strAsfHeader;
						playbackEngine.wmaHeaderLen = headerLen;

						if (thread.isStop()) {
							socket.close();
							is.close();
							os.close();
							return 0;
						}
						byte[] Buf48 = new byte[255];
						ret = is.read(Buf48, 0, 255);
						if (ret < 0) {
							socket.close();
							is.close();
							os.close();
							return -1;
						}

						if (thread.isStop()) {
							socket.close();
							is.close();
							os.close();
							return 0;
						}
						byte[] send48 = playbackEngine.Get48SendString(sendReal, sendReal.length);
						stream_ids01 = playbackEngine.Getstreamids();

						if (thread.isStop()) {
							socket.close();
							is.close();
							os.close();
							return 0;
						}
						sendReal  = playbackEngine.SendCommand(send48, SequenceNumber++, 7,1, stream_ids01<<16 | 0xffff,24);
						if (thread.isStop()) {
							socket.close();
							is.close();
							os.close();
							return 0;
						}
						os.write(sendReal);

						if (thread.isStop()) {
							socket.close();
							is.close();
							os.close();
							return 0;
						}
						break;
					}
				} else {
					if (thread.isStop()) {
						socket.close();
						is.close();
						os.close();
						return 0;
					}
					//未处理的其他命令
					byte[] BufPacket = new byte[4];
					is.readFully(BufPacket);

					if (thread.isStop()) {
						socket.close();
						is.close();
						os.close();
						return 0;
					}
					int vPacketLen = playbackEngine.get_32(BufPacket, 0) + 4;
					if (vPacketLen < 0) {
						socket.close();
						is.close();
						os.close();
						return -1;
					}
					if (vPacketLen > 50000){
						socket.close();
						is.close();
						os.close();
						return -1;
					}
					byte[] BufPacket1 = new byte[vPacketLen];
					if (thread.isStop()) {
						socket.close();
						is.close();
						os.close();
						return 0;
					}
					is.readFully(BufPacket1);
				}
			}

			// 开始读数据
			byte[] packet = null;

			playbackEngine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_BUFFERING);

			playbackEngine.heartPara.container = "asf";
			playbackEngine.heartPara.audio_Content = "wma";
			waveFormatEx wf = new waveFormatEx();
			while(true){

				if (thread.isStop()) {
					break;
				}

				byte[] preheader = new byte[8];
				is.readFully(preheader);
				if (preheader[4] == 4){
					int packet_len = playbackEngine.GetPacketLen(preheader);
					if (packet_len < 0) {
						socket.close();
						is.close();
						os.close();
						return -1;
					}
					playbackEngine.m_capacity += packet_len;
					playbackEngine.sendCapacityToUI(playbackEngine.m_capacity);
					if (packet_len > 50000) {
						socket.close();
						is.close();
						os.close();
						return -1;
					}
					playbackEngine.m_recordPacketLen = packet_len;
					if(packet == null || packet.length != packet_len){
						packet = new byte[packet_len];
					}
					is.readFully(packet);
					byte[] payloadBuf = playbackEngine.AnalysePayloadJNI(packet, packet_len, 0);
					if(playbackEngine.payloadLen == 0){
						continue;
					}

					if(thread.m_getInitPara == 0){
						int len = playbackEngine.AnalyseFromHeaderJNI(playbackEngine.wmaHeader, playbackEngine.wmaHeaderLen, playbackEngine.payloadLen);
						if(len < 0){
							socket.close();
							is.close();
							os.close();
							return -1;
						}

						if (thread.isStop()) {
							break;
						}
						wf.cbSize = playbackEngine.cbSize;
						wf.encoudOptPara = playbackEngine.encoudOptPara;
						wf.nAvgBytesPerSec = playbackEngine.nAvgBytesPerSec;
						wf.nBlockAlign = playbackEngine.nBlockAlign;
						wf.nChannels = playbackEngine.nChannels;
						wf.nSamplesPerSec = playbackEngine.nSamplesPerSec;
						wf.wBitsPerSample = playbackEngine.wBitsPerSample;
						wf.wFormatTag = playbackEngine.wFormatTag;
						thread.notifyHaveDataType(playbackEngine.wFormatTag);
						thread.m_getInitPara = 1;
					}

					SolteTro_ItemPayload itemPay = new SolteTro_ItemPayload();
					itemPay.data = payloadBuf;
					itemPay.errorcode = 0;
					itemPay.wf = wf;
					itemPay.timeStamp = playbackEngine.timeStamp;

					//录制
					if(thread.recordThread != null && thread.recordThread.isRecord()){
						thread.recordThread.writeFile(packet);
					}

					if (thread.isStop()) {
						break;
					}
					thread.addItemPayload(itemPay);
					itemPay = null;

					if (thread.isStop()) {
						break;
					}
				}
				else {
					if (thread.isStop()) {
						break;
					}

					byte[] BufPacket = new byte[4];

					if (thread.isStop()) {
						break;
					}
					is.readFully(BufPacket);
					int vPacketLen = playbackEngine.get_32(BufPacket, 0) + 4;
					if (vPacketLen < 0) {
						socket.close();
						is.close();
						os.close();
						return -1;
					}

					if (vPacketLen > 50000){
						socket.close();
						is.close();
						os.close();
						return -1;
					}

					byte[] BufPacket1 = new byte[vPacketLen];

					if (thread.isStop()) {
						break;
					}
					is.readFully(BufPacket1);

					if (vPacketLen >= 27) {
						int vCommand = playbackEngine.get_32(BufPacket1, 24) & 0xFFFF;
						if (vCommand  == 27) {
							sendReal = playbackEngine.SendCommand(BufPacket1, SequenceNumber++, 27, 0, 0, 0);
							os.write(sendReal);
						}
					}
				}
			}
			socket.close();
			is.close();
			os.close();
		} catch (Exception e) {
			if(socket != null){
				try {
					socket.close();
					if(is != null)
						is.close();
					if(os != null)
						os.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			LogUtils.DebugLog("PlayEngineManager MMs_Protocol e " + e);
			return -1;
		}

		LogUtils.DebugLog("PlayEngineManager MMSThread run end ");

		return 0;
	}

}
