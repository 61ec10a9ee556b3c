/*
 * STAND-IN for the maker's MP3 encoder (com.brarotro.commonlib.lame.LameUtil), which no registry
 * serves. It keeps only the members that RealTimeUtil.RecordPlayThread calls and hands the real
 * encoding on to jump3r's LameEncoder. Input is 44100 Hz 16-bit PCM, as RealTimeUtil records it.
 */
package com.brarotro.commonlib.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.function.ToIntFunction;

import javax.sound.sampled.AudioFormat;

public class LameUtil {
	static final int SAMPLE_RATE = 44100;
	static final int BIT_RATE = 128;

	LameEncoder encoder;

	/**
	 * Opens the encoder.
	 *
	 * @param mono true for one channel of PCM, false for two interleaved channels
	 */
	public void initlame(boolean mono) {
		AudioFormat pcm = new AudioFormat(SAMPLE_RATE, 16, mono ? 1 : 2, true, false);
		encoder = new LameEncoder(pcm, BIT_RATE,
				mono ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
				LameEncoder.QUALITY_MIDDLE, false);
	}

	/**
	 * Encodes len bytes of PCM.
	 *
	 * @param littleEndian false when the samples come high byte first
	 * @return the number of MP3 bytes written to mp3, often 0 until a whole frame is buffered
	 */
	public int encodebuffer(byte[] pcm, int len, byte[] mp3, int mp3Size, boolean littleEndian) {
		byte[] samples = pcm;
		if (!littleEndian) {
			samples = new byte[len];
			for (int i = 0; i + 1 < len; i += 2) {
				samples[i] = pcm[i + 1];
				samples[i + 1] = pcm[i];
			}
		}
		byte[] input = samples;
		return bounded(mp3, mp3Size, out -> encoder.encodeBuffer(input, 0, len, out));
	}

	/**
	 * Encodes what is still buffered.
	 *
	 * @return the number of MP3 bytes written to mp3
	 */
	public int encodeflush(byte[] mp3, int mp3Size) {
		return bounded(mp3, mp3Size, encoder::encodeFinish);
	}

	/** Lets encoding write at most mp3Size bytes to mp3: jump3r takes the whole array it is given. */
	static int bounded(byte[] mp3, int mp3Size, ToIntFunction<byte[]> encoding) {
		byte[] out = mp3.length == mp3Size ? mp3 : new byte[mp3Size];
		int encoded = encoding.applyAsInt(out);
		if (out != mp3) {
			System.arraycopy(out, 0, mp3, 0, encoded);
		}
		return encoded;
	}

	public void closelame() {
		encoder.close();
		encoder = null;
	}
}
