/*
 * Stand-in for the native library libinternetradio-jni, which is not in this repository: a
 * Robolectric shadow of PlaybackEngine, listed in src/test/resources/robolectric.properties.
 * Robolectric then instruments PlaybackEngine, its System.loadLibrary does nothing, and each native
 * the code calls runs the method of the same name here. Arguments follow the call sites, not the
 * declared parameter names; results go back through the engine's fields, as the callers read them.
 * Decoding hands on to FFmpeg (FfAudioDecoder).
 */
package cn.soltetro.stubs;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MP3;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_WMAV2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import cn.soltetro.utils.PlaybackEngine;

@Implements(PlaybackEngine.class)
public class ShadowPlaybackEngine {
	/** The block size the MP3 decode loop reads. */
	private static final int MP3_BLOCK = 10000;
	private static final int[] MP3_RATES = { 44100, 48000, 32000 };
	private static final int[] MP3_KBPS_V1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] MP3_KBPS_V2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	private static final int[] AAC_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000 };

	@RealObject
	private PlaybackEngine engine;

	private FfAudioDecoder mp3Pro;
	private byte[] mp3ProTail = new byte[0];
	private FfAudioDecoder aac;
	/** The decoder of MP3 carried in FLV. */
	private FfAudioDecoder mp3Flv;
	private byte[] mp3FlvTail = new byte[0];

	private byte[] rtmpConnect = new byte[0];
	private int rtmpConnectSent;
	private int rtmpPlayLength;

	private byte[] mmsHeader = new byte[0];
	private int audioStreamNumber = 1;
	private FfAudioDecoder wma;
	private int wmaBlockAlign;
	private int wmaState;
	private byte[] wmaInput = new byte[0];
	private final ByteArrayOutputStream wmaPcm = new ByteArrayOutputStream();
	/** The data packet size of the recording being played back. */
	private int recordPacketSize;
	/** The byte rate of the RealAudio stream's codec data, from its SDP. */
	private int raBytesPerSecond;
	private final ByteArrayOutputStream raPcm = new ByteArrayOutputStream();
	/** Shared by the File Properties and Data Objects of a recording. */
	private final byte[] recordFileId = Asf.guid(UUID.randomUUID().toString());

	// ---- HTTP heads and ICY ----

	/** The Content-Length of a response head, or -1. */
	@Implementation
	protected int GetContentLengthJNI(byte[] head) {
		for (String line : new String(head, StandardCharsets.ISO_8859_1).split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("content-length")) {
				try {
					return Integer.parseInt(line.substring(colon + 1).trim());
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	/** An ICY metadata length byte counts blocks of 16 bytes. */
	@Implementation
	protected int GetMetaLen(byte[] lengthByte) {
		return (lengthByte[0] & 0xff) * 16;
	}

	/** No decoder here stops a stream on its own: its errors go through m_demandFinish. */
	@Implementation
	protected int GetErrorPara() {
		return 0;
	}

	// ---- ID3v2 tags ----

	private static int id3TagLength(byte[] b, int flags) {
		int size = (b[flags + 1] & 0x7f) << 21 | (b[flags + 2] & 0x7f) << 14 | (b[flags + 3] & 0x7f) << 7 | (b[flags + 4] & 0x7f);
		return 10 + size + ((b[flags] & 0x10) != 0 ? 10 : 0);
	}

	/** The whole length of a tag whose 7 bytes after "ID3" are given. */
	@Implementation
	protected int GetTagLenFromFile(byte[] afterId3) {
		return id3TagLength(afterId3, 2);
	}

	/** The stream offset after an ID3v2 tag at the start of the data, or 0 without one. */
	@Implementation
	protected int ResyncID3Pos(byte[] data, int len) {
		if (len >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			return id3TagLength(data, 5);
		}
		return 0;
	}

	// ---- MP3 ----

	/**
	 * The length of the MPEG audio Layer III frame whose header starts at pos, or 0 when none does.
	 * format, when given, receives {kbit/s, channels, sample rate}.
	 */
	static int mp3FrameLength(byte[] b, int pos, int end, int[] format) {
		if (end - pos < 4 || (b[pos] & 0xff) != 0xff || (b[pos + 1] & 0xe6) != 0xe2) {
			return 0;
		}
		int version = (b[pos + 1] >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
		int bitrateIndex = (b[pos + 2] >> 4) & 15;
		int rateIndex = (b[pos + 2] >> 2) & 3;
		// Free-format frames, with bit-rate index 0, are allowed in MPEG audio but count as no
		// frame here, so a free-format stream never resyncs or decodes.
		if (version == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
			return 0;
		}
		int kbps = (version == 3 ? MP3_KBPS_V1 : MP3_KBPS_V2)[bitrateIndex];
		int rate = MP3_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		if (format != null) {
			format[0] = kbps;
			format[1] = ((b[pos + 3] >> 6) & 3) == 3 ? 1 : 2;
			format[2] = rate;
		}
		return (version == 3 ? 144000 : 72000) * kbps / rate + ((b[pos + 2] >> 1) & 1);
	}

	/**
	 * The offset of the first frame that another frame follows, or -1; sets the stream's bit rate
	 * (kbit/s) and format from its header.
	 */
	@Implementation
	protected int ResyncMp3Frame(byte[] bytes, int size) {
		int end = Math.min(size, bytes.length);
		int[] format = new int[3];
		for (int pos = 0; pos < end; pos++) {
			int length = mp3FrameLength(bytes, pos, end, format);
			if (length > 0 && (pos + length + 4 > end || mp3FrameLength(bytes, pos + length, end, null) > 0)) {
				engine.bitrate_mp3 = format[0];
				engine.nChannels = format[1];
				engine.nSamplesPerSec = format[2];
				return pos;
			}
		}
		return -1;
	}

	/** held, then the first length bytes of more. */
	private static byte[] append(byte[] held, byte[] more, int length) {
		byte[] joined = Arrays.copyOf(held, held.length + length);
		System.arraycopy(more, 0, joined, held.length, length);
		return joined;
	}

	/**
	 * Decodes the whole frames of held into pcm with the given channels, skipping bytes that start
	 * no frame; format, when given, receives the last frame's. Returns the bytes consumed.
	 */
	private static int decodeMp3Frames(FfAudioDecoder decoder, byte[] held, int channels, ByteArrayOutputStream pcm, int[] format) {
		int pos = 0;
		while (held.length - pos >= 4) {
			int frame = mp3FrameLength(held, pos, held.length, format);
			if (frame == 0) {
				pos++;
				continue;
			}
			if (pos + frame > held.length) {
				break;
			}
			byte[] out = decoder.decode(held, pos, frame, channels);
			if (out != null) {
				pcm.write(out, 0, out.length);
			}
			pos += frame;
		}
		return pos;
	}

	@Implementation
	protected synchronized int InitMp3Pro(int blockSize) {
		FreeMp3DecoderPro();
		mp3Pro = new FfAudioDecoder(AV_CODEC_ID_MP3, 0, 0, null, 0, 0);
		engine.sourceDataLen = 0;
		return 0;
	}

	@Implementation
	protected synchronized void FreeMp3DecoderPro() {
		if (mp3Pro != null) {
			mp3Pro.close();
			mp3Pro = null;
		}
		mp3ProTail = new byte[0];
	}

	/**
	 * Decodes every whole frame of what is held plus the new bytes, skipping bytes that start no
	 * frame. sourceDataLen counts the bytes consumed since InitMp3Pro; a call at the end with
	 * nothing left sets m_demandFinish.
	 */
	@Implementation
	protected synchronized byte[] decodeMp3FrameProNewEngine(byte[] data, int length, int minBufSize, int last) {
		if (mp3Pro == null) {
			engine.PCMLen = 0;
			return null;
		}
		byte[] held = append(mp3ProTail, data, length);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int pos = decodeMp3Frames(mp3Pro, held, engine.nChannels, pcm, null);
		mp3ProTail = Arrays.copyOfRange(held, pos, held.length);
		engine.sourceDataLen += pos;
		engine.PCMLen = pcm.size();
		engine.m_demandNeedData = last == 1 ? 0 : MP3_BLOCK;
		if (last == 1 && length == 0 && pcm.size() == 0) {
			engine.m_demandNeedData = MP3_BLOCK;
			engine.m_demandFinish = 1;
		}
		return pcm.toByteArray();
	}

	// ---- AAC ----

	/**
	 * Opens an AAC-LC decoder for the sampling-frequency index and channel configuration given.
	 */
	@Implementation
	protected synchronized int InitAAcFile(int sampleIndex, int channels, byte[] firstPayload, int length) {
		FreeAAcDecoder();
		if (sampleIndex < 0 || sampleIndex >= AAC_RATES.length || channels <= 0) {
			return -1;
		}
		byte[] audioSpecificConfig = { (byte) (2 << 3 | sampleIndex >> 1), (byte) ((sampleIndex & 1) << 7 | channels << 3) };
		aac = new FfAudioDecoder(AV_CODEC_ID_AAC, AAC_RATES[sampleIndex], channels, audioSpecificConfig, 0, 0);
		return 0;
	}

	/**
	 * Decodes one raw access unit that follows a prefix byte, into the engine's channel count.
	 */
	@Implementation
	protected synchronized byte[] AnalyseAAcFrame(byte[] data, int length, int minBufSize) {
		byte[] pcm = aac == null || data == null || length <= 1 ? null : aac.decode(data, 1, length - 1, engine.nChannels);
		engine.aacDecodeError = pcm == null ? 1 : 0;
		engine.PCMLen = pcm == null ? 0 : pcm.length;
		return pcm;
	}

	@Implementation
	protected synchronized void FreeAAcDecoder() {
		if (aac != null) {
			aac.close();
			aac = null;
		}
	}

	// ---- MMS (MS-MMSP) ----

	/** ASCII as UTF-16LE, with a two-byte terminator. */
	@Implementation
	protected byte[] stringutf16(byte[] text, int length) {
		byte[] out = new byte[2 * length + 2];
		for (int i = 0; i < length; i++) {
			out[2 * i] = text[i];
		}
		return out;
	}

	/** Eight zero bytes (ConnectFunnel's and OpenFile's first fields), then the text. */
	@Implementation
	protected byte[] stringutf16f8(byte[] reply, int replyLength, byte[] text, int length) {
		byte[] out = new byte[8 + length];
		System.arraycopy(text, 0, out, 8, length);
		return out;
	}

	/** One MMS command in its TCP message header. */
	@Implementation
	protected byte[] SendCommand(byte[] body, int sequence, int command, int prefix1, int prefix2, int bodyLength) {
		return MmsServerStandIn.message(0x00030000 | command, sequence, prefix1, prefix2, body, bodyLength);
	}

	/** The ReadBlock body: the whole header, play incarnation 2. */
	@Implementation
	protected byte[] Get15SendString(byte[] openFile, int length) {
		byte[] b = new byte[40];
		Asf.put(b, 4, 0x8000, 4);
		Asf.put(b, 8, 0xFFFFFFFFL, 4);
		Asf.put(b, 24, Double.doubleToLongBits(3600.0), 8);
		Asf.put(b, 32, 2, 4);
		return b;
	}

	/** The StreamSwitch body after the first entry: no thinning. */
	@Implementation
	protected byte[] Get33SendString(byte[] readBlock, int length) {
		return new byte[2];
	}

	/** The StartPlaying body: from the start, play incarnation 4. */
	@Implementation
	protected byte[] Get48SendString(byte[] streamSwitch, int length) {
		byte[] b = new byte[24];
		Asf.put(b, 8, 0xFFFFFFFFL, 4);
		Asf.put(b, 12, 0xFFFFFFFFL, 4);
		Asf.put(b, 16, 0x00FFFFFF, 4);
		Asf.put(b, 20, 4, 4);
		return b;
	}

	/** The bytes after an MMS data packet's 8-byte header. */
	@Implementation
	protected int GetPacketLen(byte[] preheader) {
		return (int) Asf.get(preheader, 6, 2) - 8;
	}

	@Implementation
	protected synchronized void DealMMSHeader(byte[] chunk, int chunkLength, int offsetSoFar) {
		mmsHeader = Arrays.copyOf(offsetSoFar == 0 ? new byte[0] : mmsHeader, offsetSoFar + chunkLength);
		System.arraycopy(chunk, 0, mmsHeader, offsetSoFar, chunkLength);
	}

	@Implementation
	protected synchronized byte[] GetMMSASFHeader(int length) {
		return Arrays.copyOf(mmsHeader, length);
	}

	/** Finds the header's audio stream; the number of audio streams found, or -1. */
	@Implementation
	protected int interpheader(byte[] header, int length, int zero) {
		int at = Asf.findAudioStream(header, length);
		if (at < 0) {
			return -1;
		}
		audioStreamNumber = (int) Asf.get(header, at + 72, 2) & 0x7f;
		return 1;
	}

	@Implementation
	protected int Getstreamids() {
		return audioStreamNumber;
	}

	// ---- ASF data packets and headers ----

	/** A packet's play time in ms: its payload at the stream's byte rate, else its Duration field. */
	private int packetMillis(int payloadBytes, int duration) {
		return Math.max(1, engine.nAvgBytesPerSec > 0 ? payloadBytes * 1000 / engine.nAvgBytesPerSec : duration);
	}

	/**
	 * The payload data of one ASF data packet; stripped is 1 when its first three bytes were taken
	 * off. A malformed packet gives no payload.
	 */
	@Implementation
	protected byte[] AnalysePayloadJNI(byte[] packet, int packetSize, int stripped) {
		byte[] payload = new byte[0];
		int duration = 0;
		try {
			Asf.Packet parsed = Asf.parsePacket(packet, packetSize, stripped == 1);
			payload = parsed.payload.toByteArray();
			duration = parsed.duration;
		} catch (RuntimeException e) {
			// no payload
		}
		engine.payloadLen = payload.length;
		engine.timeStamp = packetMillis(payload.length, duration);
		return payload;
	}

	/** Sets the eight wave fields from the header's audio stream; false without one. */
	private boolean readWaveFormat(byte[] header, int length) {
		int at = Asf.findAudioStream(header, length);
		if (at < 0) {
			return false;
		}
		int w = at + Asf.WAVE_FORMAT;
		engine.wFormatTag = (int) Asf.get(header, w, 2);
		engine.nChannels = (int) Asf.get(header, w + 2, 2);
		engine.nSamplesPerSec = (int) Asf.get(header, w + 4, 4);
		engine.nAvgBytesPerSec = (int) Asf.get(header, w + 8, 4);
		engine.nBlockAlign = (int) Asf.get(header, w + 12, 2);
		engine.wBitsPerSample = (int) Asf.get(header, w + 14, 2);
		engine.cbSize = (int) Asf.get(header, w + 16, 2);
		// wEncodeOptions: WMA v1 keeps it 2 bytes into the extra data, WMA v2 4 bytes in.
		int options = w + 18 + (engine.wFormatTag == 0x160 ? 2 : 4);
		engine.encoudOptPara = options + 2 <= length ? (int) Asf.get(header, options, 2) : 0;
		return true;
	}

	@Implementation
	protected int AnalyseFromHeaderJNI(byte[] header, int length, int payloadLen) {
		if (!readWaveFormat(header, length)) {
			return -1;
		}
		engine.timeStamp = packetMillis(payloadLen, 0);
		return 0;
	}

	/** The data packet size of the File Properties Object, into packetLen; -1 without a fixed one. */
	@Implementation
	protected int HttpGetPacketLen(byte[] header, int length) {
		int at = Asf.find(header, 0, length, Asf.FILE_PROPERTIES);
		engine.packetLen = at >= 0 && at + 100 <= length && Asf.get(header, at + 92, 4) == Asf.get(header, at + 96, 4)
				? (int) Asf.get(header, at + 92, 4) : 0;
		return engine.packetLen > 0 ? engine.packetLen : -1;
	}

	// ---- WMA decoder: state 1 wants input, 2 can decode a block, 3 has PCM ----

	private void closeWma() {
		if (wma != null) {
			wma.close();
			wma = null;
		}
		wmaInput = new byte[0];
		wmaPcm.reset();
		wmaState = 0;
	}

	@Implementation
	protected synchronized void audecNew() {
		closeWma();
	}

	/** Opens a WMA v2 decoder from the engine's wave fields; 0 on success. */
	@Implementation
	protected synchronized int audecInit() {
		closeWma();
		if (engine.wFormatTag != 0x161 || engine.nChannels <= 0 || engine.nSamplesPerSec <= 0 || engine.nBlockAlign <= 0) {
			return -1;
		}
		byte[] extradata = new byte[10];
		Asf.put(extradata, 4, engine.encoudOptPara, 2);
		wma = new FfAudioDecoder(AV_CODEC_ID_WMAV2, engine.nSamplesPerSec, engine.nChannels, extradata, engine.nBlockAlign,
				engine.nAvgBytesPerSec * 8);
		wmaBlockAlign = engine.nBlockAlign;
		wmaState = 1;
		return 0;
	}

	@Implementation
	protected synchronized int audecInput(byte[] input, int length) {
		if (input != null && length > 0) {
			wmaInput = append(wmaInput, input, length);
		}
		wmaState = 2;
		return 0;
	}

	private int stateAfterPcm() {
		return wma != null && wmaInput.length >= wmaBlockAlign ? 2 : 1;
	}

	/** Decodes one block of nBlockAlign bytes; a block the decoder refuses is skipped. */
	@Implementation
	protected synchronized int audecDecode() {
		if (wma != null && wmaInput.length >= wmaBlockAlign) {
			byte[] pcm = wma.decode(wmaInput, 0, wmaBlockAlign, engine.nChannels);
			if (pcm == null) {
				engine.wmaDecodeError = 1;
			} else {
				wmaPcm.write(pcm, 0, pcm.length);
			}
			wmaInput = Arrays.copyOfRange(wmaInput, wmaBlockAlign, wmaInput.length);
		}
		wmaState = wmaPcm.size() > 0 ? 3 : stateAfterPcm();
		return 0;
	}

	/** The PCM decoded so far once it reaches minSize, else null. */
	@Implementation
	protected synchronized byte[] audecGetPCM(int minSize) {
		byte[] pcm = null;
		if (wmaPcm.size() >= minSize) {
			pcm = wmaPcm.toByteArray();
			wmaPcm.reset();
			engine.PCMLen = pcm.length;
		}
		wmaState = stateAfterPcm();
		return pcm;
	}

	@Implementation
	protected synchronized int GetaudecState() {
		return wmaState;
	}

	// ---- WMA recordings: a 492-byte ASF header, the Data Object header, then the packets ----

	@Implementation
	protected byte[] GetHeaderObject() {
		byte[] b = new byte[30];
		System.arraycopy(Asf.HEADER, 0, b, 0, 16);
		Asf.put(b, 16, 492, 8);
		Asf.put(b, 24, 5, 4);
		b[28] = 1;
		b[29] = 2;
		return b;
	}

	@Implementation
	protected byte[] GetFileObject(int fileSize, int packets, int avgBytesPerSec, int durationMs, int packetSize) {
		byte[] body = new byte[80];
		System.arraycopy(recordFileId, 0, body, 0, 16);
		Asf.put(body, 16, fileSize, 8);
		Asf.put(body, 32, packets, 8);
		Asf.put(body, 40, durationMs * 10000L, 8);
		Asf.put(body, 48, durationMs * 10000L, 8);
		Asf.put(body, 64, 2, 4);
		Asf.put(body, 68, packetSize, 4);
		Asf.put(body, 72, packetSize, 4);
		Asf.put(body, 76, avgBytesPerSec * 8L, 4);
		return Asf.object(Asf.FILE_PROPERTIES, body);
	}

	/**
	 * Holds a Padding Object sized so that the header comes to 492 bytes with the live stream's
	 * Stream Properties Object.
	 */
	@Implementation
	protected byte[] GetHeaderExtensionObject() {
		int stream = Asf.findAudioStream(engine.wmaHeader, engine.wmaHeaderLen);
		int streamSize = stream < 0 ? 0 : (int) Asf.get(engine.wmaHeader, stream + 16, 8);
		byte[] padding = Asf.object(Asf.PADDING, new byte[Math.max(0, 492 - 30 - 104 - 46 - 26 - 44 - streamSize - 24)]);
		byte[] body = new byte[22 + padding.length];
		System.arraycopy(Asf.HEADER_EXTENSION_RESERVED, 0, body, 0, 16);
		Asf.put(body, 16, 6, 2);
		Asf.put(body, 18, padding.length, 4);
		System.arraycopy(padding, 0, body, 22, padding.length);
		return Asf.object(Asf.HEADER_EXTENSION, body);
	}

	@Implementation
	protected byte[] GetHeaderExtendedContentDesObject() {
		return Asf.object(Asf.EXTENDED_CONTENT_DESCRIPTION, new byte[2]);
	}

	@Implementation
	protected byte[] GetStreamObject(byte[] header, int length) {
		int at = Asf.findAudioStream(header, length);
		return at < 0 ? null : Arrays.copyOfRange(header, at, at + (int) Asf.get(header, at + 16, 8));
	}

	@Implementation
	protected byte[] GetHeaderCodecListObject() {
		byte[] body = new byte[20];
		System.arraycopy(Asf.CODEC_LIST_RESERVED, 0, body, 0, 16);
		return Asf.object(Asf.CODEC_LIST, body);
	}

	@Implementation
	protected byte[] GetDataObject(int dataBytes, int packets) {
		byte[] body = new byte[26];
		System.arraycopy(recordFileId, 0, body, 0, 16);
		Asf.put(body, 16, packets, 8);
		body[24] = 1;
		body[25] = 1;
		byte[] data = Asf.object(Asf.DATA, body);
		Asf.put(data, 16, 50L + dataBytes, 8);
		return data;
	}

	/** 10 for an ASF file, 11 for an FLV file. */
	@Implementation
	protected int confirmMediaFormat(byte[] first16) {
		if (Arrays.equals(Arrays.copyOf(first16, 16), Asf.HEADER)) {
			return 10;
		}
		return first16.length >= 3 && first16[0] == 'F' && first16[1] == 'L' && first16[2] == 'V' ? 11 : 0;
	}

	/** Sets the wave fields and keeps the data packet size from a recording's header. */
	@Implementation
	protected int getWmaPara(byte[] header, int length) {
		int at = Asf.find(header, 0, length, Asf.FILE_PROPERTIES);
		recordPacketSize = at >= 0 && at + 96 <= length ? (int) Asf.get(header, at + 92, 4) : 0;
		return readWaveFormat(header, length) ? 0 : -1;
	}

	/** The recording's data packet size, from its header; else the two bytes given, read as a Packet Length. */
	@Implementation
	protected int getWmaPacketLen(byte[] two) {
		return recordPacketSize > 0 ? recordPacketSize : (int) Asf.get(two, 0, 2);
	}

	/** getWmaPara has already put these values in the fields audecInit reads. */
	@Implementation
	protected void recordAudecInit(int nChannels, int nAvgBytesPerSec, int nBlockAlign, int nSamplesPerSec, int wBitsPerSample,
			int encoudOptPara, int wFormatTag) {
	}

	// ---- RTSP and RealAudio ----

	private static final Pattern RA_FORMAT = Pattern.compile("a=x-standin-pcm:rate=(\\d+);channels=(\\d+);bits=(\\d+)");
	private static final Pattern RA_BIT_RATE = Pattern.compile("b=AS:(\\d+)");
	private static final Pattern CONTROL = Pattern.compile("a=control:([^\\r\\n]*)");

	private static String text(byte[] data) {
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	/** The value of the header named by tag, NUL-terminated into value; its length, or -1. */
	@Implementation
	protected int getStrV(byte[] data, byte[] value, byte[] tag) {
		String head = text(data);
		int at = head.indexOf(text(tag));
		if (at < 0) {
			return -1;
		}
		byte[] v = head.substring(at + tag.length).split("[\r\n]", 2)[0].trim().getBytes(StandardCharsets.ISO_8859_1);
		int length = Math.min(v.length, value.length - 1);
		System.arraycopy(v, 0, value, 0, length);
		return length;
	}

	/**
	 * The answer to RealChallenge1 and its checksum, in the shape a RealServer expects: 32 hex digits
	 * and "01d0a8e3", and every fourth of the first 32 characters. RealNetworks' key table is not
	 * here, so the digits are the MD5 of the challenge itself; the stand-in server does not check them.
	 */
	@Implementation
	protected void realChecksum(byte[] response, byte[] checksum, byte[] challenge) {
		int length = 0;
		while (length < challenge.length && challenge[length] != 0) {
			length++;
		}
		StringBuilder answer = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("MD5").digest(Arrays.copyOf(challenge, length))) {
				answer.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		answer.append("01d0a8e3");
		byte[] a = answer.toString().getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(a, 0, response, 0, a.length);
		engine.challenge2Len = a.length;
		for (int i = 0; i < 8; i++) {
			checksum[i] = a[i * 4];
		}
		engine.checksumLen = 8;
	}

	/**
	 * Takes the stream's PCM format (a=x-standin-pcm) and its codec byte rate (b=AS, kbit/s) from
	 * the SDP, wherever it stands in the data; -1 without them. Starts an empty PCM queue.
	 */
	@Implementation
	protected synchronized int GetpHdr(byte[] data) {
		Matcher format = RA_FORMAT.matcher(text(data));
		Matcher bitRate = RA_BIT_RATE.matcher(text(data));
		raPcm.reset();
		if (!format.find() || !bitRate.find() || Integer.parseInt(bitRate.group(1)) <= 0) {
			raBytesPerSecond = 0;
			return -1;
		}
		engine.nSamplesPerSec = Integer.parseInt(format.group(1));
		engine.nChannels = Integer.parseInt(format.group(2));
		engine.wBitsPerSample = Integer.parseInt(format.group(3));
		raBytesPerSecond = Integer.parseInt(bitRate.group(1)) * 125;
		return 0;
	}

	private static List<String> controls(byte[] sdp) {
		List<String> controls = new ArrayList<String>();
		for (Matcher m = CONTROL.matcher(text(sdp)); m.find();) {
			controls.add(m.group(1).trim());
		}
		return controls;
	}

	/** The first stream's control; empty without one. */
	@Implementation
	protected byte[] GetSetT(byte[] sdp) {
		List<String> controls = controls(sdp);
		return controls.isEmpty() ? new byte[0] : controls.get(0).getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The second stream's control, or null. */
	@Implementation
	protected byte[] GetSetT2(byte[] sdp) {
		List<String> controls = controls(sdp);
		return controls.size() < 2 ? null : controls.get(1).getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The Session header's id, without its parameters. */
	@Implementation
	protected byte[] GetSessionID(byte[] reply) {
		Matcher session = Pattern.compile("Session:([^;\\r\\n]*)").matcher(text(reply));
		return session.find() ? session.group(1).trim().getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
	}

	/** Unsigned big-endian 16 bits at offset, or -1 past the end. */
	@Implementation
	protected int get16M(byte[] data, int offset) {
		return offset < 0 || offset + 1 >= data.length ? -1 : (data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff);
	}

	/**
	 * The codec data of one packet: all of it after a 0x40 byte, else what follows its 9-byte
	 * header. timeStamp becomes its play time in ms.
	 */
	@Implementation
	protected byte[] GetRaPacketData(byte[] packet, int length) {
		byte[] data = (packet[0] & 0xff) == 0x40 ? Arrays.copyOf(packet, length) : Arrays.copyOfRange(packet, 9, Math.max(9, length));
		engine.timeStamp = raBytesPerSecond > 0 ? data.length * 1000 / raBytesPerSecond : 0;
		return data;
	}

	/**
	 * Stand-in for RealAudio decoding, which can't be had: each frame becomes silent PCM of the
	 * stream's format, as long as the frame plays at the stream's byte rate.
	 */
	@Implementation
	protected synchronized int DecodeRaData(byte[] frame, int length, int last) {
		if (raBytesPerSecond <= 0 || engine.nChannels <= 0) {
			return -1;
		}
		long samples = (long) engine.nSamplesPerSec * length / raBytesPerSecond;
		raPcm.write(new byte[(int) samples * engine.nChannels * 2], 0, (int) samples * engine.nChannels * 2);
		return 0;
	}

	/** The PCM decoded so far, at most a second of it; null when there is none. */
	@Implementation
	protected synchronized byte[] GetRaPCM() {
		if (raPcm.size() == 0) {
			return null;
		}
		byte[] all = raPcm.toByteArray();
		int length = Math.min(all.length, engine.nSamplesPerSec * Math.max(1, engine.nChannels) * 2);
		raPcm.reset();
		raPcm.write(all, length, all.length - length);
		engine.PCMLen = length;
		return Arrays.copyOf(all, length);
	}

	// ---- MP3 in FLV ----

	@Implementation
	protected synchronized void InitMp3Decoder(int bufferSize) {
		FreeMp3Decoder();
		mp3Flv = new FfAudioDecoder(AV_CODEC_ID_MP3, 0, 0, null, 0, 0);
	}

	@Implementation
	protected synchronized void FreeMp3Decoder() {
		if (mp3Flv != null) {
			mp3Flv.close();
			mp3Flv = null;
		}
		mp3FlvTail = new byte[0];
	}

	/**
	 * Decodes the MP3 frames of one FLV audio tag into PCM with the given channels, keeping a partial
	 * frame for the next; the stream's sample rate comes from the frames. Null when there is none.
	 */
	@Implementation
	protected synchronized byte[] DecodeRecordMp3File(byte[] frames, int length, int minBufSize, int channels) {
		engine.PCMLen = 0;
		if (mp3Flv == null || frames == null || length <= 0) {
			return null;
		}
		byte[] held = append(mp3FlvTail, frames, length);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int[] format = new int[3];
		int pos = decodeMp3Frames(mp3Flv, held, channels, pcm, format);
		mp3FlvTail = Arrays.copyOfRange(held, pos, held.length);
		if (format[2] > 0) {
			engine.nSamplesPerSec = format[2];
			engine.wBitsPerSample = 16;
		}
		engine.mp3DecodeError = 0;
		engine.PCMLen = pcm.size();
		return pcm.size() > 0 ? pcm.toByteArray() : null;
	}

	// ---- RTMP: standard messages in AMF0, each in one chunk but connect ----

	/** A type-0 chunk header: chunk stream, timestamp 0, length, message type, message stream (little-endian). */
	private static byte[] chunkHeader(int chunkStream, int length, int type, int messageStream) {
		return new byte[] { (byte) chunkStream, 0, 0, 0, (byte) (length >> 16), (byte) (length >> 8), (byte) length, (byte) type,
				(byte) messageStream, (byte) (messageStream >> 8), (byte) (messageStream >> 16), (byte) (messageStream >> 24) };
	}

	private static void amfString(ByteArrayOutputStream out, String value) {
		byte[] b = value.getBytes(StandardCharsets.UTF_8);
		out.write(2);
		out.write(b.length >> 8);
		out.write(b.length);
		out.write(b, 0, b.length);
	}

	private static void amfNumber(ByteArrayOutputStream out, double value) {
		out.write(0);
		long bits = Double.doubleToLongBits(value);
		for (int i = 56; i >= 0; i -= 8) {
			out.write((int) (bits >> i));
		}
	}

	/** A property name of an AMF0 object; its value follows. */
	private static void amfName(ByteArrayOutputStream out, String name) {
		out.write(name.length() >> 8);
		out.write(name.length());
		out.write(name.getBytes(StandardCharsets.UTF_8), 0, name.length());
	}

	/** C0 and C1 of the simple handshake. */
	@Implementation
	protected byte[] GetHandShakeMsg() {
		byte[] c0c1 = new byte[1537];
		new Random().nextBytes(c0c1);
		c0c1[0] = 3;
		Arrays.fill(c0c1, 1, 9, (byte) 0);
		rtmpConnectSent = 0;
		return c0c1;
	}

	/** The caller echoes S1 as C2 itself; this is that C2. */
	@Implementation
	protected byte[] GetHandShakeServerData(byte[] s1, byte[] s2) {
		return Arrays.copyOf(s1, s1.length);
	}

	/** The connect command's body, for the tcUrl and app given (a trailing '/' of app dropped). */
	@Implementation
	protected byte[] GetAMFConnection(String tcUrl, String app) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		amfString(out, "connect");
		amfNumber(out, 1);
		out.write(3);
		amfName(out, "app");
		amfString(out, app.endsWith("/") ? app.substring(0, app.length() - 1) : app);
		amfName(out, "flashVer");
		amfString(out, "LNX 9,0,124,2");
		amfName(out, "tcUrl");
		amfString(out, tcUrl);
		amfName(out, "capabilities");
		amfNumber(out, 15);
		amfName(out, "audioCodecs");
		amfNumber(out, 3191);
		amfName(out, "objectEncoding");
		amfNumber(out, 0);
		out.write(0);
		out.write(0);
		out.write(9);
		rtmpConnect = out.toByteArray();
		rtmpConnectSent = 0;
		return rtmpConnect;
	}

	@Implementation
	protected byte[] GetSendConnectionHeader() {
		return chunkHeader(3, rtmpConnect.length, 20, 0);
	}

	/** The next chunk (128 bytes at most) of the connect body; rtmpBodySize is what remains after it. */
	@Implementation
	protected byte[] GetAMFConPart(byte[] body) {
		int length = Math.min(128, body.length - rtmpConnectSent);
		byte[] part = Arrays.copyOfRange(body, rtmpConnectSent, rtmpConnectSent + length);
		rtmpConnectSent += length;
		engine.rtmpBodySize = body.length - rtmpConnectSent;
		return part;
	}

	/** The header of a connect chunk that continues the message. */
	@Implementation
	protected byte[] GetAMFConPartHeader() {
		return new byte[] { (byte) 0xC3 };
	}

	/** Window Acknowledgement Size, 2,500,000. */
	@Implementation
	protected byte[] GetSendServerBW() {
		return new byte[] { 0x00, 0x26, 0x25, (byte) 0xA0 };
	}

	@Implementation
	protected byte[] GetSendServerBWHeader() {
		return chunkHeader(2, 4, 5, 0);
	}

	@Implementation
	protected byte[] GetAMFCreateStream() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		amfString(out, "createStream");
		amfNumber(out, 2);
		out.write(5);
		return out.toByteArray();
	}

	@Implementation
	protected byte[] GetSendStreamHeader() {
		return chunkHeader(3, 25, 20, 0);
	}

	/** Set Buffer Length of stream 0, 300 ms. */
	@Implementation
	protected byte[] GetSendPing() {
		return new byte[] { 0, 3, 0, 0, 0, 0, 0, 0, 0x01, 0x2C };
	}

	@Implementation
	protected byte[] GetSendPingHeader() {
		return chunkHeader(2, 10, 4, 0);
	}

	/** The play command for the stream name, live else recorded; chunked at 128 bytes on chunk stream 8. */
	@Implementation
	protected byte[] GetSendPlay(String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		amfString(out, "play");
		amfNumber(out, 0);
		out.write(5);
		amfString(out, name);
		amfNumber(out, -2);
		byte[] body = out.toByteArray();
		rtmpPlayLength = body.length;
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		for (int at = 0; at < body.length; at += 128) {
			if (at > 0) {
				chunks.write(0xC8);
			}
			chunks.write(body, at, Math.min(128, body.length - at));
		}
		return chunks.toByteArray();
	}

	/** The play command goes to message stream 1, the one createStream gives. */
	@Implementation
	protected byte[] GetSendPlayHeader() {
		return chunkHeader(8, rtmpPlayLength, 20, 1);
	}

	/** A whole message after play: Set Buffer Length of stream 1, 3000 ms. */
	@Implementation
	protected byte[] GetSendPlayHeader2() {
		byte[] message = Arrays.copyOf(chunkHeader(2, 10, 4, 0), 22);
		System.arraycopy(new byte[] { 0, 3, 0, 0, 0, 1, 0, 0, 0x0B, (byte) 0xB8 }, 0, message, 12, 10);
		return message;
	}

	// ---- FLV recordings ----

	/**
	 * The 221 bytes that start an FLV recording: the FLV header and one onMetaData tag whose duration
	 * is the double given (none for 0).
	 */
	@Implementation
	protected byte[] GetFlvStandardHeader(byte[] duration) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'F', 'L', 'V', 1, 4, 0, 0, 0, 9, 0, 0, 0, 0, 0x12, 0, 0, (byte) 0xC1, 0, 0, 0, 0, 0, 0, 0 }, 0, 24);
		amfString(out, "onMetaData");
		out.write(new byte[] { 8, 0, 0, 0, 8 }, 0, 5);
		amfName(out, "duration");
		out.write(0);
		out.write(Arrays.copyOf(duration, 8), 0, 8);
		amfName(out, "audiocodecid");
		amfNumber(out, engine.m_audioMode == 1001 ? 10 : 2);
		amfName(out, "audiodatarate");
		amfNumber(out, 0);
		amfName(out, "audiosamplerate");
		amfNumber(out, engine.nSamplesPerSec);
		amfName(out, "audiosamplesize");
		amfNumber(out, 16);
		amfName(out, "stereo");
		out.write(1);
		out.write(engine.nChannels == 2 ? 1 : 0);
		amfName(out, "filesize");
		amfNumber(out, 0);
		amfName(out, "encoder");
		amfString(out, "internetradio");
		out.write(new byte[] { 0, 0, 9, 0, 0, 0, (byte) 0xCC }, 0, 7);
		return out.toByteArray();
	}
}
