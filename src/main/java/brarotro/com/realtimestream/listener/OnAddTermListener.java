package brarotro.com.realtimestream.listener;

import brarotro.com.realtimestream.exchangedata.ErrorMessage;

/**
 * 
 * 添加学期
 * 
 */
public interface OnAddTermListener {
	/**
	 * 添加学期成功
	 */
	void addTermSuccessful();

	/**
	 * 添加学期失败原因
	 */
	void addTermFailed(ErrorMessage message);

}
