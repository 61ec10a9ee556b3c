package brarotro.com.realtimestream.listener;

import brarotro.com.realtimestream.exchangedata.ErrorMessage;

/**
 * 
 * 停止讲话
 * 
 */
public interface OnStopSpeakListener {
	/**
	 * 停止讲话成功
	 */
	void stopSpeakSuccessful();

	/**
	 * 停止讲话失败原因
	 */
	void stopSpeakFailed(ErrorMessage message);

}
