/*
 * Hands each message that reaches this Handler to the callback's notifyUI on the Handler's thread,
 * and drops the message when no callback was given.
 */
package brarotro.com.realtimestream.net.tcp;

import android.os.Handler;
import android.os.Message;

/**
 * 网络请求回调Handler。
 * 
 */
public class HandleITcpCallback extends Handler  implements  HandleITcpCallbackMsg{

	//回调接口
	ITcpCallback callback;

	/**
	 * @param callback 设置回调接口
	 */
	public HandleITcpCallback(ITcpCallback callback){
		this.callback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		if(callback!=null){
			callback.notifyUI(msg);
		}
	}
}
