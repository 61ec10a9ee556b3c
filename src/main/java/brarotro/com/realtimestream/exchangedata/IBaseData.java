package brarotro.com.realtimestream.exchangedata;

import android.os.Handler;

/**
 * 数据交换对象: what ShortConnectingThread reads from its owner.
 */
public interface IBaseData {
	/** The command to send on the next pass. */
	String getCommand();

	/** The Handler that gets the results. */
	Handler getHandler();
}
