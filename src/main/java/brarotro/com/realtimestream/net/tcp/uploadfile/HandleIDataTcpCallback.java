/*
 * Passes each message this Handler receives to the callback's notifyUIForDatSock on the Handler's
 * thread, or drops the message when no callback was set.
 */
package brarotro.com.realtimestream.net.tcp.uploadfile;

import android.os.Handler;
import android.os.Message;

/**
 * 服务器数据传输服务网络请求回调Handler。
 * 
 */
public class HandleIDataTcpCallback extends Handler  implements  HandleIDataTcpCallbackMsg{

	//回调接口
	IDataTcpCallback callback;

	/**
	 * @param callback 设置回调接口
	 */
	public HandleIDataTcpCallback(IDataTcpCallback callback){
		this.callback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		if(callback!=null){
			callback.notifyUIForDatSock(msg);
		}
	}
}
