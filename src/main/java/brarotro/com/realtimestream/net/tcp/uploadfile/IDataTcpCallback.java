/*
 * Receives each data-channel Message, such as upload progress or the upload result.
 */
package brarotro.com.realtimestream.net.tcp.uploadfile;

import android.os.Message;

/**
 * 数据通道回调接口
 */
public interface IDataTcpCallback {
	void notifyUIForDatSock(Message msg);
}
