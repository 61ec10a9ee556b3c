package brarotro.com.realtimestream.listener;

/**
 * 连接服务器结果监听
 */
public interface OnConnectServerListener {
	/**
	 * 连接服务器失败
	 */
	void connectServerFail();
}
