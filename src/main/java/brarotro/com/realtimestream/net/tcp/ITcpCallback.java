/*
 * Receives each command-channel result as a Message for the caller to act on.
 */
package brarotro.com.realtimestream.net.tcp;

import android.os.Message;

/**
 * 网络请求回调接口
 */
public interface ITcpCallback {
	void notifyUI(Message msg);
}
