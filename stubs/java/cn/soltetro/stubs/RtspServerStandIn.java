/*
 * Stand-in for a RealAudio RTSP server, which can't be had: it serves one live station at
 * rtsp://127.0.0.1:<port>/<path>. It answers OPTIONS (with a RealChallenge1), DESCRIBE (an SDP
 * whose a=x-standin-pcm gives the PCM format and b=AS the codec bit rate, the convention the
 * native library's stand-in reads), SETUP (a session), SET_PARAMETER and PLAY, then sends data
 * packets interleaved on channel 0, the first three seconds at once and then in real time: a
 * 9-byte packet header, then 40 ms of codec data; each second, an RTCP sender report follows on
 * channel 1. No RealAudio
 * codec can be had, so the codec data are filler bytes of the announced bit rate. DESCRIBE of
 * another path gets 404.
 * Start it alone with: java -cp target/test-classes cn.soltetro.stubs.RtspServerStandIn [port] [path]
 */
package cn.soltetro.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RtspServerStandIn extends StandInServer {
	private static final int RATE = 44100, CHANNELS = 2, KBIT_PER_SECOND = 64, PACKET_MS = 40;
	/** How many packets one session gets before the server closes it: two minutes of audio. */
	private static final int MAX_PACKETS = 3000;

	private final String path;

	public RtspServerStandIn(int port, String path) throws IOException {
		super(port);
		this.path = path;
	}

	private static String sdp() {
		return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=standin\r\nt=0 0\r\nm=audio 0 RTP/AVP 101\r\nb=AS:" + KBIT_PER_SECOND
				+ "\r\na=control:streamid=0\r\na=rtpmap:101 x-pn-realaudio/1000\r\na=x-standin-pcm:rate=" + RATE + ";channels="
				+ CHANNELS + ";bits=16\r\n";
	}

	@Override
	void serve(Socket client) {
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				StringBuilder request = new StringBuilder();
				while (request.indexOf("\r\n\r\n") < 0) {
					request.append((char) in.readUnsignedByte());
				}
				String method = request.substring(0, request.indexOf(" "));
				String cseq = request.toString().replaceAll("(?s).*CSeq: *(\\d+).*", "$1");
				String reply = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n";
				byte[] body = new byte[0];
				if (method.equals("OPTIONS")) {
					reply += "RealChallenge1: 0123456789abcdef0123456789abcdef\r\n";
				} else if (method.equals("DESCRIBE")) {
					if (!request.toString().startsWith("DESCRIBE rtsp://127.0.0.1/" + path + " ")) {
						reply = "RTSP/1.0 404 Not Found\r\nCSeq: " + cseq + "\r\n";
					} else {
						body = sdp().getBytes(StandardCharsets.ISO_8859_1);
						reply += "Content-Type: application/sdp\r\nContent-Length: " + body.length + "\r\n";
					}
				} else if (method.equals("SETUP")) {
					// Every client gets this same fixed session id, whereas RFC 2326 requires a
					// session id to be chosen randomly.
					reply += "Session: 12345678\r\n";
				}
				out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				if (method.equals("PLAY")) {
					// The connection is not read again after PLAY, so a TEARDOWN or keep-alive
					// sent during play goes unanswered and the stream goes on, unlike on an RTSP
					// server.
					stream(out);
					return;
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static void stream(OutputStream out) throws IOException {
		int burst = 3000 / PACKET_MS;
		int codecBytes = KBIT_PER_SECOND * 125 * PACKET_MS / 1000;
		for (int n = 0; n < MAX_PACKETS; n++) {
			byte[] frame = new byte[4 + 9 + codecBytes];
			frame[0] = '$';
			frame[2] = (byte) ((9 + codecBytes) >> 8);
			frame[3] = (byte) (9 + codecBytes);
			frame[5] = (byte) (n >> 8);
			frame[6] = (byte) n;
			int ms = n * PACKET_MS;
			for (int i = 0; i < 4; i++) {
				frame[8 + i] = (byte) (ms >> (24 - 8 * i));
			}
			Arrays.fill(frame, 13, frame.length, (byte) 0x55);
			out.write(frame);
			if (n % 25 == 24) {
				// This sender report is 8 bytes, header and SSRC only, without the 20 bytes of
				// sender info that RFC 3550 puts in every sender report.
				out.write(new byte[] { '$', 1, 0, 8, (byte) 0x80, (byte) 200, 0, 1, 0, 0, 0, 1 });
			}
			if (n >= burst) {
				try {
					Thread.sleep(PACKET_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		RtspServerStandIn standIn = new RtspServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8554,
				args.length > 1 ? args[1] : "live");
		System.out.println("RTSP stand-in on rtsp://127.0.0.1:" + standIn.port() + "/" + standIn.path);
		Thread.currentThread().join();
	}
}
