/*
 * Stand-in for a Windows Media server, which can't be had: it streams one ASF file with WMA audio,
 * over and over as a live station (the first three seconds at once, then in real time), on one
 * port both over MMS (mms://, MS-MMSP over TCP: Connect,
 * ConnectFunnel, OpenFile, ReadBlock for the header, StreamSwitch, StartPlaying, then the data
 * packets) and over HTTP (MS-WMSP framing: a $H frame with the header, then $D frames).
 * Start it alone with: java -cp target/test-classes cn.soltetro.stubs.MmsServerStandIn file.wma [port]
 */
package cn.soltetro.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class MmsServerStandIn extends StandInServer {
	/** How many data packets one connection gets before the server closes it. */
	private static final int MAX_PACKETS = 120;

	/** The ASF Header Object and the first 50 bytes of the Data Object. */
	private final byte[] header;
	private final byte[][] packets;
	/** How long each data packet plays. */
	private final long packetMillis;

	public MmsServerStandIn(byte[] asf, int port) throws IOException {
		super(port);
		int headerSize = (int) Asf.get(asf, 16, 8);
		header = Arrays.copyOf(asf, headerSize + 50);
		int fileProperties = Asf.find(asf, 0, headerSize, Asf.FILE_PROPERTIES);
		int packetSize = (int) Asf.get(asf, fileProperties + 92, 4);
		packets = new byte[(int) Asf.get(asf, headerSize + 40, 8)][];
		// the play duration (100 ns) less the preroll (ms)
		packetMillis = (Asf.get(asf, fileProperties + 64, 8) / 10000 - Asf.get(asf, fileProperties + 80, 8)) / packets.length;
		for (int i = 0; i < packets.length; i++) {
			int at = headerSize + 50 + i * packetSize;
			packets[i] = Arrays.copyOfRange(asf, at, at + packetSize);
		}
	}

	/**
	 * One MMS message in its TCP message header: MID 0x0003xxxx from a viewer, 0x0004xxxx from the
	 * server; bodyLength bytes of body, padded to 8.
	 */
	static byte[] message(int mid, int sequence, int prefix1, int prefix2, byte[] body, int bodyLength) {
		int padded = (bodyLength + 7) / 8 * 8;
		byte[] m = new byte[48 + padded];
		m[0] = 1;
		Asf.put(m, 4, 0xB00BFACEL, 4);
		Asf.put(m, 8, 32 + padded, 4);
		Asf.put(m, 12, 0x20534D4D, 4);
		Asf.put(m, 16, (32 + padded) / 8, 4);
		Asf.put(m, 20, sequence, 2);
		Asf.put(m, 32, 2 + padded / 8, 4);
		Asf.put(m, 36, mid, 4);
		Asf.put(m, 40, prefix1, 4);
		Asf.put(m, 44, prefix2, 4);
		System.arraycopy(body, 0, m, 48, bodyLength);
		return m;
	}

	/** An MMS Data packet: location id, play incarnation, flags, size, then the bytes. */
	private static byte[] dataPacket(int location, int incarnation, byte[] bytes) {
		byte[] p = new byte[8 + bytes.length];
		Asf.put(p, 0, location, 4);
		p[4] = (byte) incarnation;
		p[5] = (byte) location;
		Asf.put(p, 6, p.length, 2);
		System.arraycopy(bytes, 0, p, 8, bytes.length);
		return p;
	}

	@Override
	void serve(Socket client) {
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] start = new byte[16];
			in.readFully(start);
			if (new String(start, 0, 4, StandardCharsets.ISO_8859_1).equals("GET ")) {
				serveHttp(start, in, out);
			} else {
				serveMms(start, in, out);
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private void serveMms(byte[] first, DataInputStream in, OutputStream out) throws IOException {
		byte[] head = first;
		for (int sequence = 0;; sequence++) {
			if (Asf.get(head, 12, 4) != 0x20534D4D || Asf.get(head, 8, 4) > 65536) {
				return; // not MMS
			}
			byte[] m = Arrays.copyOf(head, 16 + (int) Asf.get(head, 8, 4));
			in.readFully(m, 16, m.length - 16);
			int mid = (int) Asf.get(m, 36, 4);
			if (mid == 0x00030015) {
				// A ReadBlock gets only the header's data packet here, while an MS-MMSP server
				// sends a ReportReadBlock message before it.
				out.write(dataPacket(0, 2, header));
			} else if (mid == 0x00030007) {
				// StartPlaying likewise gets its data packets without the ReportStartPlaying
				// message that an MS-MMSP server sends first.
				for (int n = 0; n < MAX_PACKETS; n++) {
					out.write(dataPacket(n, 4, packets[n % packets.length]));
					pace(n);
				}
				return;
			} else if (mid != 0x0003001B) {
				// Connect, ConnectFunnel, OpenFile (open file id 1), StreamSwitch: each is answered.
				int reply = mid == 0x00030005 ? 0x00040006 : mid == 0x00030033 ? 0x00040021 : 0x00040000 | (mid & 0xffff);
				byte[] body = new byte[8];
				Asf.put(body, 0, 1, 4);
				out.write(message(reply, sequence, 0, 0, body, body.length));
			}
			head = new byte[16];
			in.readFully(head);
		}
	}

	private void serveHttp(byte[] start, DataInputStream in, OutputStream out) throws IOException {
		String request = new String(start, StandardCharsets.ISO_8859_1);
		while (!request.endsWith("\r\n\r\n")) {
			request += (char) in.readUnsignedByte();
		}
		out.write("HTTP/1.0 200 OK\r\nContent-Type: application/x-mms-framed\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		out.write(frame('H', dataPacket(0, 0, header)));
		for (int n = 0; n < MAX_PACKETS; n++) {
			out.write(frame('D', dataPacket(n, 0, packets[n % packets.length])));
			pace(n);
		}
	}

	/** After the first three seconds, waits as long as a packet plays. */
	private void pace(int sent) throws IOException {
		if (sent * packetMillis >= 3000) {
			try {
				Thread.sleep(packetMillis);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}

	/** An MS-WMSP frame: '$', its type, the length of the rest, the rest. */
	private static byte[] frame(char type, byte[] rest) {
		byte[] f = new byte[4 + rest.length];
		f[0] = '$';
		f[1] = (byte) type;
		Asf.put(f, 2, rest.length, 2);
		System.arraycopy(rest, 0, f, 4, rest.length);
		return f;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		MmsServerStandIn standIn = new MmsServerStandIn(Files.readAllBytes(Paths.get(args[0])),
				args.length > 1 ? Integer.parseInt(args[1]) : 1755);
		System.out.println("MMS and HTTP stand-in on 127.0.0.1:" + standIn.port());
		Thread.currentThread().join();
	}
}
