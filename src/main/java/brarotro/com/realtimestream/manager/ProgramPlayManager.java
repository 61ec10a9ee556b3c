/*
 * Drives playback of a program list on a remote broadcast server by sending text commands over
 * short TCP connections and advancing a state machine on each reply. Every public control call
 * sets state and calls sendRequest, which opens a fresh command connection that first logs on.
 * notifyUI then takes each reply, checks it for the 000 success code, stores the next command in
 * request and calls wakeUp; the last step closes the connection. Once a session exists, a chain of
 * one-shot Timers runs HeartbeatTimerTask every 15 seconds on a separate connection tracked by
 * step, while a Handler ticks progress once a second and advances by play mode when totalTime is
 * reached. configure must run before the other calls, as it creates handler and termIds.
 */
package brarotro.com.realtimestream.manager;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import brarotro.com.realtimestream.bean.ProgramData;
import brarotro.com.realtimestream.bean.Term;
import brarotro.com.realtimestream.exchangedata.ErrorMessage;
import brarotro.com.realtimestream.exchangedata.IBaseData;
import brarotro.com.realtimestream.exchangedata.IBaseData_Heartbeat;
import brarotro.com.realtimestream.listener.OnConnectServerListener;
import brarotro.com.realtimestream.listener.OnProgramPlayListener;
import brarotro.com.realtimestream.net.tcp.HandleITcpCallback;
import brarotro.com.realtimestream.net.tcp.ITcpCallback;
import brarotro.com.realtimestream.net.tcp.ShortConnectingThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;

/**
 * Program play management class
 */
public class ProgramPlayManager implements IBaseData, IBaseData_Heartbeat, ITcpCallback {
	/**
	 * Pseudo error code that reportResult treats as a progress tick rather than an error; the real
	 * error codes in this class run from 1000 to 1014.
	 */
	final static int PLAY_PROGRESS = 999;

	/**
	 * Located in programs with indexOf, so next, previous and auto-advance work from its position;
	 * indexOf gives -1 while it is null or absent from the list.
	 */
	ProgramData currentProgram;			/* Current program */

	OnProgramPlayListener playListener;	/* Playback event listener */
	OnConnectServerListener connectListener;

	/**
	 * Ticks once a second while posted on progressHandler. Example with totalTime 3: the runs at
	 * 1, 2 and 3 seconds raise progress to 3 and report each step, and the run at 4 seconds stops
	 * the timer and advances.
	 */
	Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if (progress < totalTime) {
				progress++;
				reportResult(PLAY_PROGRESS, "");

				progressHandler.postDelayed(this, 1000);
				return;
			}

			// Nothing is reposted on this path, so clearing progressHandler leaves the timer idle
			// until the next program's TOTAL_TIME reply restarts it.
			stopProgressTimer();

			//Play finish automatically, play the next one
			int index = programs.indexOf(currentProgram);
			switch (playMode) {
				case PROGRAM_PLAY_MODE_SEQUENCE: {
					// Sequence mode does not wrap: after the last program, stop tears the session
					// down and onPlayFinished fires.
					if (index == (programs.size() - 1)) {
						ProgramPlayManager.this.stop();
						if (playListener != null) {
							playListener.onPlayFinished();
						}
						return;
					}

					playAt(index + 1);
					break;
				}
				case PROGRAM_PLAY_MODE_CIRCLE: {
					// Circle mode wraps, so with 5 programs index 4 gives (4 + 1) % 5 = 0.
					playAt((index + 1) % programs.size());
					break;
				}
				case PROGRAM_PLAY_MODE_RANDOM: {
					// Picks any index except the current one; with a single program,
					// randomIndexExcluding returns the same index, so that program replays.
					index = randomIndexExcluding(index, programs.size());
					playAt(index);
					break;
				}
			}
		}
	};

	//heart beat timer
	private final long HEART_BEAT_TIME = 15 * 1000;
	/**
	 * A new Timer is created for each heartbeat round; cancelling it also drops its pending
	 * HeartbeatTimerTask.
	 */
	Timer heartbeatTimer = null;
	HeartbeatTimerTask heartbeatTask = null;


	/**
	 * Must run before setTermIds and any play call, because it creates termIds and the handler
	 * returned by getHandler; calling it again replaces both and drops earlier term ids.
	 */
	public final void configure(String u, String p, String host, int port) {
		user = u;
		password = p;
		this.host = host;
		this.port = port;

		handler = new HandleITcpCallback(this);
		termIds = new ArrayList<Integer>();
	}

	public final void setConnectServerListener(OnConnectServerListener listener) {
		connectListener = listener;
	}

	/**
	 * Only the ids are copied. They are sent in add_term only when a new session opens, so later
	 * changes do not reach a session that is already open.
	 */
	public final void setTermIds(ArrayList<Term> terms) {
		termIds.clear();
		for (int i = 0; i < terms.size(); i++) {
			termIds.add(terms.get(i).getId());
		}
	}

	/**
	 * Set program source
	 *
	 * @param list Play program list
	 */
	public final void setPrograms(ArrayList<ProgramData> list) {
		// The list is kept by reference, so later edits by the caller change what indexOf and
		// playAt see.
		programs = list;
	}

	/**
	 * Get program source
	 *
	 * @return Program list
	 */
	public final ArrayList<ProgramData> getPrograms() {
		return programs;
	}

	/**
	 * Set play mode (0-sequence, 1-loop, 2-randomly)
	 */
	public final void setPlayMode(int mode) {
		// Values outside 0 to 2 match no case in the mode switches, so next, previous and
		// auto-advance then do nothing.
		playMode = mode;
	}

	/**
	 * Set play state callback listener
	 */
	public final void setPlayListener(OnProgramPlayListener listener) {
		playListener = listener;
	}

	/**
	 * Report interface call result
	 *
	 */
	final void reportResult(int errorCode, final String event) {
		// Without a listener, both progress ticks and errors are dropped after a log line.
		if (playListener == null) {
			Log.e(getClass().getName(), "onProgramPlayListener is null");
			return;
		}

		//play progress
		if (PLAY_PROGRESS == errorCode) {
			int index = programs.indexOf(currentProgram);
			playListener.onProgressUpdate(index, progress, totalTime);
		}
		else {
			ErrorMessage error = new ErrorMessage();
			error.setErrorCode(errorCode);
			error.setErrorMessage(event);
			playListener.onError(error);
		}
	}

	/**
	 * Start playing the specified program (play immediately)
	 * 
	 * @param index index of the playlist
	 */
	public final void playAt(int index) {
		// progress is reset before the request so the new program counts from zero; the timer
		// itself restarts only after the TOTAL_TIME reply.
		progress = 0;
		currentProgram = programs.get(index);
		Log.d("play index", index + "");

		// With an open session, the program is swapped inside it (stop, set, volume, start);
		// otherwise a new session is created first and the terms are added to it.
		if (sessionId != INVALID_SESSION_ID) {
			state = STATE_CHANGE_PROGRAM;
		}
		else {
			state = STATE_REQUEST_SESSION;
		}
		sendRequest();
	}

	/**
	 * Play the next program
	 */
	public final void playNext() {
		// indexOf is -1 before anything has played, so sequence and circle modes both go to index
		// 0.
		int index = programs.indexOf(currentProgram);
		switch (playMode) {
			case PROGRAM_PLAY_MODE_SEQUENCE: {
				if (index == (programs.size() - 1)) {
					// At the end of the list in sequence mode, error 1013 is reported and no
					// request is sent.
					reportResult(1013, "已经是最后一首了");
					return;
				}
				playAt(index + 1);
				break;
			}
			case PROGRAM_PLAY_MODE_CIRCLE: {
				playAt((index + 1) % programs.size());
				break;
			}
			case PROGRAM_PLAY_MODE_RANDOM: {
				if (programs.size() == 1) {
					playAt(index);
					return;
				}
				index = randomIndexExcluding(index, programs.size());
				playAt(index);
				break;
			}
		}
	}

	/**
	 * Play the previous program
	 */
	public final void playPrevious() {
		int index = programs.indexOf(currentProgram);
		switch (playMode) {
			case PROGRAM_PLAY_MODE_SEQUENCE: {
				if (index == 0) {
					reportResult(1014, "已经是第一首歌曲了");
					return;
				}
				playAt(index - 1);
				break;
			}
			case PROGRAM_PLAY_MODE_CIRCLE: {
				// Adding size before the modulo keeps the result non-negative: with 5 programs,
				// index 0 gives (0 + 5 - 1) % 5 = 4.
				playAt((index + programs.size() - 1) % programs.size());
				break;
			}
			case PROGRAM_PLAY_MODE_RANDOM: {
				if (programs.size() == 1) {
					playAt(index);
					return;
				}
				index = randomIndexExcluding(index, programs.size());
				playAt(index);
				break;
			}
		}
	}

	/**
	 * pause
	 */
	public final void pause() {
		// Without a session there is nothing to pause, so no request is sent and no error is
		// reported.
		if (sessionId != INVALID_SESSION_ID) {
			state = STATE_PAUSE;
			sendRequest();
		}
	}

	/**
	 * resume
	 */
	public final void resume() {
		if (sessionId != INVALID_SESSION_ID) {
			state = STATE_RESUME;
			sendRequest();
		}
		else {
			// With no session, resume starts the list from its first program.
			playAt(0);
		}
	}

	/**
	 * Positioning playback
	 * 
	 * @param percent an integer between 0 and 100
	 */
	public final void seekTo(int percent) {
		// Integer arithmetic: 50 percent of a 245-second program gives 50 * 245 / 100 = 122;
		// progress moves there only after the server accepts the seek.
		playTime = percent * totalTime / 100;

		if (sessionId >= 0) {
			state = STATE_SEEK_TIME;
			sendRequest();
		}
	}

	/**
	 * Set the sound.
	 * 
	 * @param vol Volume
	 */
	public final void setVolume(int vol) {
		// Only the upper bound is checked. An accepted value is stored even without a session, and
		// a later new session sends it in its playvol step.
		if (vol > 56) {
			reportResult(1012, "音量必须为 0 ~ 56");
			return;
		}

		volume = vol;
		if (sessionId != INVALID_SESSION_ID) {
			state = STATE_SET_VOLUME;
			sendRequest();
		}
	}

	/**
	 * stop
	 */
	public final void stop() {
		// Timers stop and progress resets at once, without waiting for the server's replies to the
		// stop and remove steps.
		if (sessionId != INVALID_SESSION_ID) {
			state = STATE_STOP;
			sendRequest();
		}

		progress = 0;
		stopTimers();
	}

	/**
	 * Connect to the remote broadcast server
	 */
	private void sendRequest() {
		// Every sequence starts with a logon on a new connection. notifyUI handles the logon reply
		// under the state the caller set, and only then sends the real command.
		request = "logon 1\t" + user + "\t" + password;
		// Any connection still running an earlier sequence is shut down, so only one command
		// connection exists and its replies match the current state.
		if (connection != null) {
			connection.shutdown();
		}

		connection = new ShortConnectingThread(host, port, this);
		connection.wakeUp();
		connection.start();
	}

	private void closeConnection() {
		if (connection != null) {
			connection.shutdown();
			connection = null;
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so progressTask runs on that thread; the
	 * earlier handler is cleared first so ticks never run twice.
	 */
	private void startProgressTimer() {
		stopProgressTimer();
		progressHandler = new Handler();
		progressHandler.postDelayed(progressTask, 1000);
	}

	final void stopProgressTimer() {
		if (progressHandler != null) {
			progressHandler.removeCallbacks(progressTask);
			progressHandler = null;
		}
	}

	/**
	 * Redraws until the pick differs from inUsedIndex; for a size of 1 or less it returns
	 * inUsedIndex unchanged, which also keeps the loop from spinning forever.
	 */
	static int randomIndexExcluding(int inUsedIndex, int size) {
		if (size <= 1) {
			return inUsedIndex;
		}

		int index = inUsedIndex;
		do {
			index = new Random().nextInt(size);
		} while (index == inUsedIndex);
		return index;
	}

	/**
	 * Schedule the next heartbeat
	 */
	private void startHeartbeat() {
		// Keeps a single pending heartbeat: the previous Timer is cancelled, then one task is
		// scheduled HEART_BEAT_TIME later, and the chain continues only if that round succeeds.
		cancelHeartbeat();

		heartbeatTask = new HeartbeatTimerTask(this);
		heartbeatTimer = new Timer();
		heartbeatTimer.schedule(heartbeatTask, HEART_BEAT_TIME);
	}

	private void cancelHeartbeat() {
		try {
			if (heartbeatTimer != null) {
				heartbeatTimer.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopTimers() {
		cancelHeartbeat();
		stopProgressTimer();
	}

	/**
	 * handler a event
	 */
	@Override
	public void notifyUI(Message msg) {
		String strResult = null;
		boolean result = false;

		// TCP_RESULT carries the reply text in obj. An arg1 equal to HEARTBEAT_CH marks a reply on
		// sessionConnection, which is handled by step; all other replies drive the command state
		// machine.
		switch (msg.what) {
			case TCP_CONNECTING:
				break;
			case TCP_RESULT: {
				strResult = (String) msg.obj;
				if (msg.arg1 == HEARTBEAT_CH) {
					boolean isOK = false;
					switch (step) {
					// A logon reply starting with 000 leads to a NAME query for sessionId on the
					// same heartbeat connection; any other reply ends the heartbeats and the
					// progress timer.
					case LOGIN:
						if (!TextUtils.isEmpty(strResult) && strResult.startsWith("000")) {
							isOK = true;
						}
						if (isOK) {
							step = GET_SESSION_INFO;
							sessionCommand = String.format("session get %d\tNAME", sessionId);
							sessionConnection.wakeUp();
						}
						else {
							sessionConnection.shutdown();
							sessionConnection = null;
							stopTimers();
						}
						break;
					case GET_SESSION_INFO:
						if (!TextUtils.isEmpty(strResult) && strResult.startsWith("000")) {
							isOK = true;
						}

						// The heartbeat connection is closed after every round; on success the
						// next round is scheduled 15 seconds later.
						if (sessionConnection != null) {
							sessionConnection.shutdown();
							sessionConnection = null;
						}

						if (isOK) {
							startHeartbeat();
						}
						else {
							stopTimers();
						}
						break;
					}
					return;
				}

				switch (state) {
					case STATE_REQUEST_SESSION:
					case STATE_RESUME:
					case STATE_STOP:
					case STATE_PAUSE:
					case STATE_CHANGE_PROGRAM:
					case STATE_SEEK_TIME:
					case STATE_SET_VOLUME: {
						result = false;
						if (!TextUtils.isEmpty(strResult)) {
							// A logon succeeds only if the text before the first space is exactly
							// 000; a bare 000 without a space counts as failure.
							int pos = strResult.indexOf(" ");
							if ((-1 != pos) && (strResult.substring(0, pos).compareTo("000") == 0)) {
								result = true;
							}
						}

						// After a successful logon, the same connection is sent the command that
						// the pending operation needs, chosen from the state set before
						// sendRequest.
						if (result) {
							if (STATE_REQUEST_SESSION == state) {
								state = STATE_OPEN_SESSION;
								// The session name field is empty; the other tab-separated fields
								// are fixed values sent unchanged.
								request = "session new " + "" + "\t65537\t400\t1";
							}
							else if (STATE_CHANGE_PROGRAM == state) {
								state = STATE_SET_PROGRAM_STOP;
								request = "session set " + sessionId + "\tSTAT=0";
							}
							else if (STATE_PAUSE == state) {
								state = STATE_PAUSE_STOP;
								request = "session set " + sessionId + "\tSTAT=2";
							}
							else if (STATE_RESUME == state) {
								state = STATE_RESUME_START;
								request = "session set " + sessionId + "\tSTAT=1";
							}
							else if (STATE_STOP == state) {
								state = STATE_STOP_STOP;
								request = "session set " + sessionId + "\tSTAT=0";
							}
							else if (STATE_SEEK_TIME == state) {
								state = STATE_SEEK_TIME_STOP;
								// The seek goes out as one request: STAT=2, then PLAY_TIME, then
								// STAT=1.
								request = "session set " + sessionId + "\tSTAT=2\tPLAY_TIME=" + playTime + "\tSTAT=1";
							}
							else if (STATE_SET_VOLUME == state) {
								state = STATE_SET_VOLUME_CHANGE;
								request = "session playvol " + sessionId + "," + volume;
							}
							connection.wakeUp();
						}
						else {
							// Error 1000 covers a failed logon for every operation; the connection
							// is closed and state is left as it was.
							reportResult(1000, "登录失败");
							closeConnection();
						}
						break;
					}

					case STATE_OPEN_SESSION: {
						result = false;
						if (!TextUtils.isEmpty(strResult)) {
							int pos = strResult.indexOf(" ");
							if ((-1 != pos) && (strResult.substring(0, pos).compareTo("000") == 0)) {
								result = true;
								//the session id is the first line after the result code
								String strId = strResult.substring(pos + 1);
								// Example: the reply "000 17\nmore" gives pos 3, strId "17" and
								// sessionId 17.
								int end = strId.indexOf("\n");
								if (end >= 0) {
									strId = strId.substring(0, end);
								}
								sessionId = Integer.parseInt(strId);
							}
						}

						if (result) {
							// Heartbeats start as soon as the session id is known, before the
							// terms and the program are set.
							startHeartbeat();

							// Term ids [3, 5, 8] give "[3, 5, 8]", which is stripped to "3, 5, 8",
							// so the command reads session add_term <id>,3, 5, 8.
							String str = Arrays.toString(termIds.toArray(new Integer[0]));
							str = str.substring(1, str.length() - 1);
							request = "session add_term " + sessionId + "," + str;
							state = STATE_SET_TERM;
							connection.wakeUp();
						}
						else {
							reportResult(1001, "创建会话失败");
							closeConnection();
						}
						break;
					}
					case STATE_SET_TERM: {
						result = false;
						if (!TextUtils.isEmpty(strResult) && strResult.startsWith("000")) {
							result = true;
						}

						if (result) {
							request = "session set " + sessionId + "\tNAME=" + currentProgram.getName() + "\tPROGRAM_ID=" + currentProgram.getId();
							state = STATE_SET_PROGRAM;
							connection.wakeUp();
						}
						else {
							// A failed add_term closes the connection and stops the timers without
							// reporting an error to the listener.
							closeConnection();
							stopTimers();
						}
						break;
					}
					case STATE_SET_PROGRAM: {
						result = false;
						if (!TextUtils.isEmpty(strResult) && strResult.startsWith("000")) {
							result = true;
						}

						if (result) {
							request = "session playvol " + sessionId + "," + volume;
							state = STATE_SET_SESSION_VOLUME;
							connection.wakeUp();
						}
						else {
							reportResult(1004, "初始化会话音量失败");
							closeConnection();
						}
						break;
					}
					case STATE_SET_SESSION_VOLUME: {
						result = false;
						if (!TextUtils.isEmpty(strResult) && strResult.startsWith("000")) {
							result = true;
						}

						if (result) {
							request = "session set " + sessionId + "\tSTAT=1";
							state = STATE_SET_VOLUME_START;
							connection.wakeUp();
						}
						else if (strResult.indexOf("invalid program") > 0) {
							stop();
							reportResult(1002, "无效节目");
						}
						else {
							reportResult(1003, "设置会话音量失败");
							closeConnection();
						}
						break;
					}
					case STATE_SET_VOLUME_START: {
						result = false;
						if (!TextUtils.isEmpty(strResult) && strResult.startsWith("000")) {
							result = true;
						}

						if (result) {
							request = "session get " + sessionId + "\tTOTAL_TIME";
							state = STATE_GET_FILE_TOTAL_TIME;
							connection.wakeUp();
						}
						else {
							reportResult(1005, "启动会话失败");
							closeConnection();
						}
						break;
					}
					case STATE_GET_FILE_TOTAL_TIME: {
						result = false;
						// -1 marks the total time as unknown until it is parsed.
						totalTime = -1;
						if (!TextUtils.isEmpty(strResult) && strResult.startsWith("000")) {
							result = true;

							// Lowercasing lets the reply's TOTAL_TIME match the lowercase tag;
							// everything after total_time= is trimmed and parsed, so "000
							// TOTAL_TIME=240" gives 240.
							strResult = strResult.toLowerCase(Locale.ROOT);
							String strTag = "total_time=";
							int pos = strResult.indexOf(strTag);
							if (-1 != pos) {
								totalTime = Integer.parseInt(strResult.substring(pos + strTag.length()).trim());
							}
						}

						closeConnection();

						if (result) {
							// A missing or non-positive server value falls back to
							// currentProgram.getDuration(), which the first tick then compares
							// against.
							if (totalTime <= 0) {
								totalTime = currentProgram.getDuration();
							}
							startProgressTimer();
						}
						else {
							reportResult(1006, "获取文件总时长失败");
						}
						break;
					}
					case STATE_PAUSE_STOP: {
						result = false;
						if (!TextUtils.isEmpty(strResult) && strResult.startsWith("000")) {
							result = true;
						}

						closeConnection();

						if (result) {
							// Success only stops the ticking; progress keeps its value, so resume
							// continues counting from it.
							stopProgressTimer();
						}
						else {
							reportResult(1008, "暂停失败");
						}
						break;
					}
					case STATE_RESUME_START: {
						result = false;
						if (!TextUtils.isEmpty(strResult) && strResult.startsWith("000")) {
							result = true;
						}

						closeConnection();

						if (result) {
							startProgressTimer();
						}
						else {
							reportResult(1010, "恢复新播放失败");
						}
						break;
					}
					case STATE_STOP_STOP: {
						result = false;
						if (!TextUtils.isEmpty(strResult) && strResult.startsWith("000")) {
							result = true;
						}

						if (result) {
							// Ticking stops before the remove step, which runs on the same
							// connection.
							stopProgressTimer();
							request = "session rm " + sessionId;
							state = STATE_STOP_REMOVE;
							connection.wakeUp();
						}
						else {
							closeConnection();
							reportResult(1009, "停止会话失败");
						}
						break;
					}
					case STATE_STOP_REMOVE: {
						result = false;
						if (!TextUtils.isEmpty(strResult) && strResult.startsWith("000")) {
							result = true;
						}

						// Heartbeats and the connection end whatever the reply says; only success
						// clears sessionId, so the next playAt opens a new session.
						cancelHeartbeat();
						closeConnection();

						if (result) {
							stopProgressTimer();
							sessionId = INVALID_SESSION_ID;
							if (playListener != null) {
								// An index of -1 with zero times tells the listener that nothing
								// is playing.
								playListener.onProgressUpdate(-1, 0, 0);
							}
						}
						else {
							reportResult(1007, "删除会话失败");
						}
						break;
					}
					case STATE_SET_PROGRAM_STOP: {
						result = false;
						if (!TextUtils.isEmpty(strResult) && strResult.startsWith("000")) {
							result = true;
						}

						if (result) {
							// The old program's ticks stop here; the new program then goes through
							// the same set, volume, start and total-time steps as a new session.
							stopProgressTimer();
							request = "session set " + sessionId + "\tNAME=" + currentProgram.getName() + "\tPROGRAM_ID=" + currentProgram.getId();
							state = STATE_SET_PROGRAM;
							connection.wakeUp();
						}
						else {
							closeConnection();
							reportResult(1009, "停止会话失败");
						}
						break;
					}
					case STATE_SET_VOLUME_CHANGE: {
						// A volume change is a single step: failure reports 1003, and the
						// connection is closed either way.
						if (TextUtils.isEmpty(strResult) || !strResult.startsWith("000")) {
							reportResult(1003, "设置会话音量失败");
						}
						closeConnection();
						break;
					}
					case STATE_SEEK_TIME_STOP: {
						result = false;
						if (!TextUtils.isEmpty(strResult) && strResult.startsWith("000")) {
							result = true;
						}

						closeConnection();

						if (result) {
							// progress jumps to the seek target, so the next tick continues from
							// there.
							progress = playTime;
						}
						else {
							reportResult(1011, "设置播放进度失败");
						}
						break;
					}
				}
				break;
			}
			case TCP_CONNECTING_FAILED:
				// arg1 is not checked here, so a failure on either connection notifies
				// connectListener and closes the command connection; timers stop only while the
				// heartbeat step is LOGIN.
				if (connectListener != null) {
					connectListener.connectServerFail();
				}

				closeConnection();
				if (LOGIN == step) {
					stopTimers();
				}
				break;
		}
	}

	//heartbeat connection command
	String sessionCommand;

	@Override
	public final String getSessionCommand() {
		// This is the heartbeat connection's command, reached through setHeartbeatData.
		// HeartbeatTimerTask sets it to a logon, and notifyUI sets it to a session query after
		// that logon succeeds.
		return sessionCommand;
	}

	String request;

	@Override
	public final String getCommand() {
		// Holds the next command for the command connection; each step stores it before calling
		// wakeUp.
		return request;
	}


	Handler handler;

	@Override
	public final Handler getHandler() {
		// Null until configure creates it.
		return handler;
	}


	final static int INVALID_SESSION_ID = -1;

	final static int TCP_CONNECTING_FAILED = -1;
	final static int TCP_CONNECTING = 0;
	final static int TCP_RESULT = 1;
	/**
	 * Same value as TCP_RESULT, but it is compared with arg1, not with what.
	 */
	final static int HEARTBEAT_CH = 1;						//arg1 of a result from the heartbeat connection

	final static int LOGIN = 1000;							//heartbeat step: log on
	final static int GET_SESSION_INFO = 1001;				//heartbeat step: query the session

	final static int PROGRAM_PLAY_MODE_SEQUENCE = 0;
	final static int PROGRAM_PLAY_MODE_CIRCLE   = 1;
	final static int PROGRAM_PLAY_MODE_RANDOM 	= 2;
	int playMode;

	int volume = 45;				//volume:0~56
	
	final static int STATE_REQUEST_SESSION = 1;				//request session
	final static int STATE_OPEN_SESSION = 10;				//open session
	final static int STATE_SET_TERM = 11;
	final static int STATE_SET_PROGRAM = 12;
	final static int STATE_SET_SESSION_VOLUME = 3031;		//Set the volume of a new session
	final static int STATE_CHANGE_PROGRAM = 7;				//Play another program in the open session
	final static int STATE_PAUSE  = 5;						//pause
	final static int STATE_PAUSE_STOP = 30;					//Pause the session
	final static int STATE_RESUME_START = 50;				//Restore new session
	final static int STATE_SEEK_TIME = 8;
	final static int STATE_SEEK_TIME_STOP = 80;

	final static int STATE_STOP = 4;						//stop
	final static int STATE_STOP_STOP = 40;					//Stop the session
	final static int STATE_STOP_REMOVE = 41;				//Delete session
	final static int STATE_SET_PROGRAM_STOP = 70;			//Stop the session before setting the new program
	final static int STATE_RESUME = 2;						//resume

	final static int STATE_SET_VOLUME = 103;				//Change the volume of the session in play mode.
	final static int STATE_SET_VOLUME_CHANGE = 90;			//Volume change sent
	final static int STATE_SET_VOLUME_START = 13;			//Start the session.
	final static int STATE_GET_FILE_TOTAL_TIME = 14;		//Get the total playing time of the file.

	String host = "";   				//Hostname
	int port = 0;						//Port
	String user;						//Username
	String password;					//Password
	ShortConnectingThread connection = null;
	ShortConnectingThread sessionConnection = null;			//Heart beat connection.

	/**
	 * state tracks the command connection's sequence and step tracks the heartbeat connection's;
	 * the two change independently.
	 */
	int state, step = LOGIN;
	/**
	 * Set from the reply to session new and reset only after a successful remove.
	 */
	int sessionId = INVALID_SESSION_ID;						//Session ID.
	ArrayList<Integer> termIds; 							//Send target devices.
	ArrayList<ProgramData> programs;						//Program list
	int position = 0;

	int progress;											//Play progress, unit: seconds.
	/**
	 * Compared with progress on each tick, so it is counted in seconds.
	 */
	int totalTime = 0;  									//total playing time
	/**
	 * Target of the last seek, copied into progress when the server accepts it.
	 */
	int playTime = 0;   									//Changes playback progress

	Handler progressHandler = null;

}
