/*
 * Callback for playback: timed progress updates, completion of the current program, and errors as
 * an ErrorMessage.
 */
package brarotro.com.realtimestream.listener;

import brarotro.com.realtimestream.exchangedata.ErrorMessage;

public interface OnProgramPlayListener {

	/**
	 * 定时更新当前播放的进度
	 */
	void onProgressUpdate(int index, int progress, int totalTime);

	/**
	 * 当前节目播放完整回调
	 */
	void onPlayFinished();

	void onError(ErrorMessage message);
}
