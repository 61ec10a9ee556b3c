package brarotro.com.realtimestream.listener;

import brarotro.com.realtimestream.exchangedata.ErrorMessage;

/**
 * 
 * 添加终端
 * 
 */
public interface OnAddTermListener {
	/**
	 * 添加终端成功
	 */
	void addTermSuccessful();

	/**
	 * 添加终端失败原因
	 */
	void addTermFailed(ErrorMessage message);

}
