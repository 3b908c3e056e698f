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

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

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
		byte[] held = Arrays.copyOf(mp3ProTail, mp3ProTail.length + length);
		System.arraycopy(data, 0, held, mp3ProTail.length, length);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int pos = 0;
		while (held.length - pos >= 4) {
			int frame = mp3FrameLength(held, pos, held.length, null);
			if (frame == 0) {
				pos++;
				continue;
			}
			if (pos + frame > held.length) {
				break;
			}
			byte[] out = mp3Pro.decode(held, pos, frame, engine.nChannels);
			if (out != null) {
				pcm.write(out, 0, out.length);
			}
			pos += frame;
		}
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
}
