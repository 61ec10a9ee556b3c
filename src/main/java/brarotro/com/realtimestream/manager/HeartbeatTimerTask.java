/*
 * Starts one heartbeat round on the java.util.Timer thread: it resets the manager's heartbeat step
 * to LOGIN, stores a logon as the heartbeat command, and opens a new heartbeat connection whose
 * replies ProgramPlayManager.notifyUI handles.
 */
package brarotro.com.realtimestream.manager;

import brarotro.com.realtimestream.net.tcp.ShortConnectingThread;

import java.util.TimerTask;

class HeartbeatTimerTask extends TimerTask {
	final ProgramPlayManager manager;
	
	HeartbeatTimerTask(ProgramPlayManager mgr) {
		manager = mgr;
	}

	/**
	 * Log on again over a new heartbeat connection
	 */
	@Override
	public void run() {
		manager.step = ProgramPlayManager.LOGIN;
		manager.sessionCommand = "logon 1\t" + manager.user + "\t" + manager.password;
		// The old heartbeat connection is shut down before the field is overwritten, so at most
		// one stays alive.
		if (manager.sessionConnection != null) {
			manager.sessionConnection.shutdown();
		}

		manager.sessionConnection = new ShortConnectingThread(manager.host, manager.port, manager);
		manager.sessionConnection.enableHeartbeat();
		manager.sessionConnection.setHeartbeatData(manager);
		manager.sessionConnection.wakeUp();
		manager.sessionConnection.start();
	}
}
