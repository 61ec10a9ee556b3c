/*
 * STAND-IN for the phone's microphone under Robolectric: a source for ShadowAudioRecord that gives
 * a 440 Hz tone as 16-bit little-endian mono PCM, as fast as a microphone at 44100 Hz gives it.
 * The tests and the example install it before they speak.
 */
package standin;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.locks.LockSupport;

public class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource {
	static final int SAMPLE_RATE = 44100;
	long sample;

	public static void install() {
		ShadowAudioRecord.setSource(new ToneMicrophone());
	}

	@Override
	public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
		for (int i = offset; i + 1 < offset + size; i += 2) {
			short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / SAMPLE_RATE));
			buffer[i] = (byte) value;
			buffer[i + 1] = (byte) (value >> 8);
		}
		LockSupport.parkNanos(size * 1_000_000_000L / (2 * SAMPLE_RATE));
		return size;
	}
}
