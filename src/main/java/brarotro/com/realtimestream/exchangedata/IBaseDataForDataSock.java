/*
 * Supplies the Handler to which data-channel progress and results are posted.
 */
package brarotro.com.realtimestream.exchangedata;

import android.os.Handler;

/**
 * 数据通道交换对象: the Handler that gets DataSockThread's progress and results.
 */
public interface IBaseDataForDataSock {
	Handler getDataHandler();
}
