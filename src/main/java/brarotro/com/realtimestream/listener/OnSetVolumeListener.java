package brarotro.com.realtimestream.listener;

import brarotro.com.realtimestream.exchangedata.ErrorMessage;

/**
 * 
 * 直播音频设置音量
 * 
 */
public interface OnSetVolumeListener {
	/**
	 * 设置音量成功
	 */
	void setVolumeSuccessful(int volume);

	/**
	 * 设置音量失败原因
	 */
	void setVolumeFailed(ErrorMessage message);

}
