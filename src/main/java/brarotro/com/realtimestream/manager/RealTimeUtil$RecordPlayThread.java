package brarotro.com.realtimestream.manager;

import android.media.AudioRecord;

import com.brarotro.commonlib.lame.LameUtil;

// 采音和发送数据的线程
class RealTimeUtil$RecordPlayThread extends Thread {
	final RealTimeUtil owner;

	RealTimeUtil$RecordPlayThread(RealTimeUtil realTimeUtil) {
		this.owner = realTimeUtil;
	}

	@Override
	public void run() {
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			byte[] mp3buffer;

			if (this.owner.lameEncoder == null)
				this.owner.lameEncoder = new LameUtil();

			this.owner.bufferSize = AudioRecord.getMinBufferSize(this.owner.sampleRate, this.owner.channelConfig, this.owner.audioFormat);
			if (this.owner.useLame) {
				// 由于每次采音后，需要立即将PCM转码成MP3，所以需要保证缓存大小为TS报文大小（188Byte）的整数倍；
				int nRest = this.owner.bufferSize % this.owner.tsPacketSize;
				int nTimes = this.owner.bufferSize / this.owner.tsPacketSize;
				if (nRest != 0) {
					this.owner.bufferSize = (nTimes + 1) * this.owner.tsPacketSize;
				}
			}
			// 音频源1为麦克风
			this.owner.audioRecord = new AudioRecord(1, this.owner.sampleRate, this.owner.channelConfig, this.owner.audioFormat, this.owner.bufferSize);
			mp3buffer = new byte[8192];
			if (this.owner.useLame)
				this.owner.lameEncoder.initlame(true);
			int readSize = this.owner.tsPacketSize;
			byte[] audioData = new byte[this.owner.useLame ? readSize : this.owner.bufferSize];
			this.owner.audioRecord.startRecording();
			this.owner.packetSeq = 1;
			int readBytes = this.owner.bufferSize;
			while (this.owner.recording) {
				if (this.owner.useLame)
					readBytes = this.owner.audioRecord.read(audioData, 0, readSize);
				else
					readBytes = this.owner.audioRecord.read(audioData, 0, this.owner.bufferSize);
				// 如果使用LameUtil，每次需要转码一次，并立即发送给服务器
				if (this.owner.useLame) {
					int encodedSize = this.owner.lameEncoder.encodebuffer(audioData, readBytes, mp3buffer, 8192, true);
					// 发送数据包
					this.owner.sendPacket(this.owner.sessionId, this.owner.packetSeq, mp3buffer, encodedSize);
				} else {
					// 发送数据包
					this.owner.sendPacket(this.owner.sessionId, this.owner.packetSeq, audioData, readBytes);
				}
			}

			this.owner.audioRecord.stop();
			this.owner.audioRecord.release();

			if (this.owner.useLame) {
				// 剩下的数据转码
				int encodedSize = this.owner.lameEncoder.encodeflush(mp3buffer, 8192);
				// 发送末尾数据
				this.owner.sendPacket(this.owner.sessionId, this.owner.packetSeq++, mp3buffer, encodedSize);
				this.owner.lameEncoder.closelame();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				this.owner.audioRecord.stop();
				this.owner.audioRecord.release();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			this.owner.recordThread = null;
			this.owner.recording = false;
		}
	}
}
