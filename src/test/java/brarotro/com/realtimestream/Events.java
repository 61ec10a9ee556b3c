/*
 * Implements every library listener in one object, so a test can pass the same instance to all the
 * facades and then check a single ordered log. Each callback appends one line to lines: its name,
 * then any values it carries, or for a failure, the error code. Tests match exact lines or count
 * them by prefix. The term-list callback also keeps the loaded terms and groups for later steps.
 */
package brarotro.com.realtimestream;

import brarotro.com.realtimestream.bean.Term;
import brarotro.com.realtimestream.bean.TermGroup;
import brarotro.com.realtimestream.exchangedata.ErrorMessage;
import brarotro.com.realtimestream.listener.OnConnectServerListener;
import brarotro.com.realtimestream.listener.OnDeleteTermListener;
import brarotro.com.realtimestream.listener.OnLoadProgramDataListener;
import brarotro.com.realtimestream.listener.OnLoadTermDataListener;
import brarotro.com.realtimestream.listener.OnProgramPlayListener;
import brarotro.com.realtimestream.listener.OnSetVolumeListener;
import brarotro.com.realtimestream.listener.OnStartSpeakListener;
import brarotro.com.realtimestream.listener.OnStopSpeakListener;
import brarotro.com.realtimestream.listener.OnUploadFileListener;

import java.util.ArrayList;
import java.util.List;

/** Every listener of the library at once: each callback is written down as one line. */
class Events implements OnConnectServerListener, OnLoadTermDataListener, OnStartSpeakListener,
		OnStopSpeakListener, OnSetVolumeListener, OnDeleteTermListener, OnLoadProgramDataListener,
		OnProgramPlayListener, OnUploadFileListener {
	/**
	 * Kept in order of arrival, so tests can check the last line or the one before it.
	 */
	final List<String> lines = new ArrayList<>();
	ArrayList<Term> terms;
	ArrayList<TermGroup> groups;

	private void add(String line, ErrorMessage message) {
		// Only the error code is appended, never the text, so an assertion such as "onError 1012"
		// holds whatever message the library writes.
		lines.add(message == null ? line : line + " " + message.getErrorCode());
	}

	/**
	 * Matches by prefix, so "onProgressUpdate" counts every progress line whatever its numbers;
	 * for example, lines "onProgressUpdate 0 1 60" and "onProgressUpdate 0 2 60" give 2.
	 */
	int count(String prefix) {
		int n = 0;
		for (String line : lines) {
			n += line.startsWith(prefix) ? 1 : 0;
		}
		return n;
	}

	@Override public void connectServerFail() { add("connectServerFail", null); }
	/**
	 * The lists are kept for later steps; the logged line records only that loading succeeded, not
	 * how many terms or groups came back.
	 */
	@Override public void onLoadTermSuccessful(ArrayList<Term> t, ArrayList<TermGroup> g) {
		terms = t;
		groups = g;
		add("onLoadTermSuccessful", null);
	}
	@Override public void onLoadTermFailed(ErrorMessage m) { add("onLoadTermFailed", m); }
	@Override public void startSpeakSuccessful() { add("startSpeakSuccessful", null); }
	@Override public void startSpeakFailed(ErrorMessage m) { add("startSpeakFailed", m); }
	@Override public void stopSpeakSuccessful() { add("stopSpeakSuccessful", null); }
	@Override public void stopSpeakFailed(ErrorMessage m) { add("stopSpeakFailed", m); }
	@Override public void setVolumeSuccessful(int volume) { add("setVolumeSuccessful " + volume, null); }
	@Override public void setVolumeFailed(ErrorMessage m) { add("setVolumeFailed", m); }
	@Override public void deleteTermSuccessful(ArrayList<Integer> ids) { add("deleteTermSuccessful " + ids, null); }
	@Override public void deleteTermFailed(ErrorMessage m) { add("deleteTermFailed", m); }
	@Override public void onLoadProgramDataSuccessful() { add("onLoadProgramDataSuccessful", null); }
	@Override public void onLoadProgramDataFailed(ErrorMessage m) { add("onLoadProgramDataFailed", m); }
	@Override public void onProgressUpdate(int index, int progress, int total) {
		add("onProgressUpdate " + index + " " + progress + " " + total, null);
	}
	@Override public void onPlayFinished() { add("onPlayFinished", null); }
	@Override public void onError(ErrorMessage m) { add("onError", m); }
	@Override public void onUploadProgressUpdate(int file, int percent) {
		add("onUploadProgressUpdate " + file + " " + percent, null);
	}
	@Override public void onUploadFinish() { add("onUploadFinish", null); }
	@Override public void onUPloadCancel() { add("onUPloadCancel", null); }
	@Override public void onUploadFailed(ErrorMessage m) { add("onUploadFailed", m); }
}
