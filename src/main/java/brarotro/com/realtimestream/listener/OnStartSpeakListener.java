package brarotro.com.realtimestream.listener;

import brarotro.com.realtimestream.exchangedata.ErrorMessage;

/**
 * 
 * 开始讲话
 * 
 */
public interface OnStartSpeakListener {
	/**
	 * 开始讲话成功
	 */
	void startSpeakSuccessful();

	/**
	 * 开始讲话失败原因
	 */
	void startSpeakFailed(ErrorMessage message);

}
