/*
 * Part of the stand-ins for the native library and the MMS server: reading and writing the ASF 1.20
 * objects and data packets that WMA streams and recordings are made of.
 */
package cn.soltetro.stubs;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

final class Asf {
	static final byte[] HEADER = guid("75B22630-668E-11CF-A6D9-00AA0062CE6C");
	static final byte[] FILE_PROPERTIES = guid("8CABDCA1-A947-11CF-8EE4-00C00C205365");
	static final byte[] STREAM_PROPERTIES = guid("B7DC0791-A9B7-11CF-8EE6-00C00C205365");
	static final byte[] AUDIO_MEDIA = guid("F8699E40-5B4D-11CF-A8FD-00805F5C442B");
	static final byte[] HEADER_EXTENSION = guid("5FBF03B5-A92E-11CF-8EE3-00C00C205365");
	static final byte[] HEADER_EXTENSION_RESERVED = guid("ABD3D211-A9BA-11CF-8EE6-00C00C205365");
	static final byte[] PADDING = guid("1806D474-CADF-4509-A4BA-9AABCB96AAE8");
	static final byte[] EXTENDED_CONTENT_DESCRIPTION = guid("D2D0A440-E307-11D2-97F0-00A0C95EA850");
	static final byte[] CODEC_LIST = guid("86D15240-311D-11D0-A3A4-00A0C90348F6");
	static final byte[] CODEC_LIST_RESERVED = guid("86D15241-311D-11D0-A3A4-00A0C90348F6");
	static final byte[] DATA = guid("75B22636-668E-11CF-A6D9-00AA0062CE6C");
	/** The offset of the WAVEFORMATEX in an audio Stream Properties Object. */
	static final int WAVE_FORMAT = 78;

	private Asf() {
	}

	/** A GUID as ASF stores it: the first three fields little-endian. */
	static byte[] guid(String text) {
		UUID id = UUID.fromString(text);
		byte[] b = new byte[16];
		long msb = id.getMostSignificantBits(), lsb = id.getLeastSignificantBits();
		for (int i = 0; i < 8; i++) {
			b[15 - i] = (byte) (lsb >>> (8 * i));
		}
		int d1 = (int) (msb >>> 32), d2 = (int) (msb >>> 16) & 0xffff, d3 = (int) msb & 0xffff;
		put(b, 0, d1, 4);
		put(b, 4, d2, 2);
		put(b, 6, d3, 2);
		return b;
	}

	static long get(byte[] b, int at, int bytes) {
		long v = 0;
		for (int i = bytes - 1; i >= 0; i--) {
			v = v << 8 | (b[at + i] & 0xff);
		}
		return v;
	}

	static void put(byte[] b, int at, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			b[at + i] = (byte) (value >>> (8 * i));
		}
	}

	/** Where the object with this GUID starts in data[from..end), or -1. */
	static int find(byte[] data, int from, int end, byte[] guid) {
		outer: for (int i = Math.max(0, from); i + 16 <= Math.min(end, data.length); i++) {
			for (int j = 0; j < 16; j++) {
				if (data[i + j] != guid[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Where the first audio Stream Properties Object of the header starts, or -1. */
	static int findAudioStream(byte[] header, int length) {
		for (int at = find(header, 0, length, STREAM_PROPERTIES); at >= 0; at = find(header, at + 1, length, STREAM_PROPERTIES)) {
			if (find(header, at + 24, at + 40, AUDIO_MEDIA) == at + 24 && at + WAVE_FORMAT + 18 <= length) {
				return at;
			}
		}
		return -1;
	}

	/** A new object: GUID, size, then the body. */
	static byte[] object(byte[] guid, byte[] body) {
		byte[] o = new byte[24 + body.length];
		System.arraycopy(guid, 0, o, 0, 16);
		put(o, 16, o.length, 8);
		System.arraycopy(body, 0, o, 24, body.length);
		return o;
	}

	/** The payload data and send duration (ms) of one data packet. */
	static final class Packet {
		final ByteArrayOutputStream payload = new ByteArrayOutputStream();
		int duration;
	}

	/**
	 * Parses the data packet of the given size in data; stripped says its first 3 bytes (the error
	 * correction data) were taken off before data[0]. Throws on a malformed packet.
	 */
	static Packet parsePacket(byte[] data, int size, boolean stripped) {
		int pos = 0;
		int end = Math.min(stripped ? size - 3 : size, data.length);
		if (!stripped && (data[0] & 0x80) != 0) {
			pos = 1 + (data[0] & 0x0f);
		}
		int lengthFlags = data[pos++] & 0xff, propertyFlags = data[pos++] & 0xff;
		int packetLength = (int) get(data, pos, width(lengthFlags >> 5));
		pos += width(lengthFlags >> 5);
		pos += width(lengthFlags >> 1);
		int padding = (int) get(data, pos, width(lengthFlags >> 3));
		pos += width(lengthFlags >> 3);
		if (packetLength > 0) {
			end = Math.min(end, packetLength - (stripped ? 3 : 0));
		}
		Packet packet = new Packet();
		pos += 4;
		packet.duration = (int) get(data, pos, 2);
		pos += 2;
		int count = 1, lengthWidth = 0;
		if ((lengthFlags & 1) != 0) {
			count = data[pos] & 0x3f;
			lengthWidth = width((data[pos] & 0xff) >> 6);
			pos++;
		}
		for (int i = 0; i < count; i++) {
			// The stream number byte that each payload starts with is skipped, so the payloads of
			// every stream land in one output, where an ASF demultiplexer, following the ASF
			// specification, keeps each stream's payloads apart.
			pos += 1 + width(propertyFlags >> 4) + width(propertyFlags >> 2);
			int replicated = (int) get(data, pos, width(propertyFlags));
			pos += width(propertyFlags) + (replicated == 1 ? 1 : replicated);
			int length = lengthWidth > 0 ? (int) get(data, pos, lengthWidth) : end - padding - pos;
			pos += lengthWidth;
			if (length < 0 || pos + length > end) {
				throw new IllegalArgumentException("payload past the packet");
			}
			if (replicated == 1) {
				// compressed: sub-payloads, each a length byte and its data
				for (int sub = pos; sub < pos + length; sub += 1 + (data[sub] & 0xff)) {
					packet.payload.write(data, sub + 1, Math.min(data[sub] & 0xff, pos + length - sub - 1));
				}
			} else {
				packet.payload.write(data, pos, length);
			}
			pos += length;
		}
		return packet;
	}

	/** The size of a field whose length type (0 none, 1 byte, 2 word, 3 dword) is in the low two bits. */
	private static int width(int type) {
		return new int[] { 0, 1, 2, 4 }[type & 3];
	}
}
