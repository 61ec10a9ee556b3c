package brarotro.com.realtimestream.listener;

import brarotro.com.realtimestream.exchangedata.ErrorMessage;

/**
 * 资源数据加载完成回调监听
 * 
 */
public interface OnLoadProgramDataListener {

	/**
	 * 加载资源数据成功
	 */
	void onLoadProgramDataSuccessful();

	/**
	 * 加载资源数据失败
	 * 
	 * @param message
	 *            错误信息
	 */
	void onLoadProgramDataFailed(ErrorMessage message);

}
