/*
 * Part of the stand-in for the native library libinternetradio-jni (see ShadowPlaybackEngine): one
 * FFmpeg (libavcodec) audio decoder, fed whole packets, giving 16-bit little-endian interleaved PCM.
 */
package cn.soltetro.stubs;

import static org.bytedeco.ffmpeg.global.avcodec.AV_INPUT_BUFFER_PADDING_SIZE;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_decoder;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_open2;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_receive_frame;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_send_packet;
import static org.bytedeco.ffmpeg.global.avutil.AV_LOG_QUIET;
import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_FLTP;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_default;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.bytedeco.ffmpeg.global.avutil.av_log_set_level;
import static org.bytedeco.ffmpeg.global.avutil.av_malloc;

import java.io.ByteArrayOutputStream;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;

public class FfAudioDecoder {
	private AVCodecContext ctx;
	private final AVPacket packet = av_packet_alloc();
	private final AVFrame frame = av_frame_alloc();

	/**
	 * extradata may be null; blockAlign and bitRate are 0 where the codec needs none.
	 */
	public FfAudioDecoder(int codecId, int sampleRate, int channels, byte[] extradata, int blockAlign, int bitRate) {
		av_log_set_level(AV_LOG_QUIET);
		AVCodec codec = avcodec_find_decoder(codecId);
		ctx = avcodec_alloc_context3(codec);
		ctx.sample_rate(sampleRate);
		av_channel_layout_default(ctx.ch_layout(), channels);
		ctx.block_align(blockAlign);
		ctx.bit_rate(bitRate);
		if (extradata != null) {
			BytePointer extra = new BytePointer(av_malloc(extradata.length + AV_INPUT_BUFFER_PADDING_SIZE));
			extra.capacity(extradata.length + AV_INPUT_BUFFER_PADDING_SIZE).zero();
			extra.put(extradata);
			ctx.extradata(extra).extradata_size(extradata.length);
		}
		if (avcodec_open2(ctx, codec, (AVDictionary) null) < 0) {
			close();
			throw new IllegalArgumentException("the decoder does not open");
		}
	}

	/**
	 * Decodes one packet into PCM with outChannels channels (mixed down, or the last channel
	 * repeated); null when the decoder refuses the packet.
	 */
	public byte[] decode(byte[] data, int offset, int length, int outChannels) {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int ret;
		try (BytePointer buf = new BytePointer(length + AV_INPUT_BUFFER_PADDING_SIZE)) {
			buf.zero();
			buf.put(data, offset, length);
			packet.data(buf).size(length);
			ret = avcodec_send_packet(ctx, packet);
			while (avcodec_receive_frame(ctx, frame) >= 0) {
				writeFrame(pcm, outChannels);
			}
		}
		return ret < 0 ? null : pcm.toByteArray();
	}

	private void writeFrame(ByteArrayOutputStream pcm, int outChannels) {
		// Only planar float frames are taken; libavcodec also has decoders that give other sample
		// formats, such as 16-bit integers, and a frame from one of those would make this throw.
		if (frame.format() != AV_SAMPLE_FMT_FLTP) {
			throw new IllegalStateException("sample format " + frame.format());
		}
		int samples = frame.nb_samples();
		int inChannels = frame.ch_layout().nb_channels();
		float[][] planes = new float[inChannels][samples];
		for (int c = 0; c < inChannels; c++) {
			new FloatPointer(frame.extended_data(c)).get(planes[c]);
		}
		byte[] out = new byte[samples * outChannels * 2];
		for (int i = 0, o = 0; i < samples; i++) {
			for (int c = 0; c < outChannels; c++, o += 2) {
				float x = 0;
				if (outChannels == 1) {
					for (float[] plane : planes) {
						x += plane[i] / inChannels;
					}
				} else {
					x = planes[Math.min(c, inChannels - 1)][i];
				}
				int s = (int) Math.max(-32768, Math.min(32767, Math.rint(x * 32768)));
				out[o] = (byte) s;
				out[o + 1] = (byte) (s >> 8);
			}
		}
		pcm.write(out, 0, out.length);
	}

	public int sampleRate() {
		return ctx.sample_rate();
	}

	public void close() {
		if (ctx != null) {
			avcodec_free_context(ctx);
			av_packet_free(packet);
			av_frame_free(frame);
			ctx = null;
		}
	}
}
