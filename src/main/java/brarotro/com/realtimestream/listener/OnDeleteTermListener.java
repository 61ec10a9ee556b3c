package brarotro.com.realtimestream.listener;

import brarotro.com.realtimestream.exchangedata.ErrorMessage;

import java.util.ArrayList;

/**
 * 
 * 删除终端
 * 
 */
public interface OnDeleteTermListener {
	/**
	 * 删除终端成功
	 */
	void deleteTermSuccessful(ArrayList<Integer> termIds);

	/**
	 * 删除终端失败原因
	 */
	void deleteTermFailed(ErrorMessage message);

}
