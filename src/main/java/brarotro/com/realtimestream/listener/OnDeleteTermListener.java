package brarotro.com.realtimestream.listener;

import brarotro.com.realtimestream.exchangedata.ErrorMessage;

import java.util.ArrayList;

/**
 * 
 * 删除学期
 * 
 */
public interface OnDeleteTermListener {
	/**
	 * 删除学期成功
	 */
	void deleteTermSuccessful(ArrayList<Integer> termIds);

	/**
	 * 删除学期失败原因
	 */
	void deleteTermFailed(ErrorMessage message);

}
