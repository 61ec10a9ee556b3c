/*
 * Callback for loading terms: success delivers the terms together with their groups, and failure
 * delivers an ErrorMessage.
 */
package brarotro.com.realtimestream.listener;

import brarotro.com.realtimestream.bean.Term;
import brarotro.com.realtimestream.bean.TermGroup;
import brarotro.com.realtimestream.exchangedata.ErrorMessage;

import java.util.ArrayList;

public interface OnLoadTermDataListener {

	void onLoadTermSuccessful(ArrayList<Term> terms,
			ArrayList<TermGroup> termGroups);

	void onLoadTermFailed(ErrorMessage message);

}
