/*
 * Tests BrarotroFilePlayUtils against the server from StandInServerCase. It covers loading the
 * program tree, playing a list on terminals, the play controls and modes, heartbeats, and the
 * errors the player reports. Helpers wait on the shared Events log or on the server's connection
 * log. They also move the main looper's clock so progress ticks come. The assertions rely on the
 * server's programs: Music and Bell at the root, and Archive, Anthem (60 s) and Morning (90 s)
 * inside Music.
 */
package brarotro.com.realtimestream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import brarotro.com.realtimestream.bean.ProgramData;
import brarotro.com.realtimestream.bean.ProgramTreeBranch;
import brarotro.com.realtimestream.bean.Term;
import brarotro.com.realtimestream.bean.TermBase;
import brarotro.com.realtimestream.manager.ProgramDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BroadcastServer;

/** BrarotroFilePlayUtils: browsing the server's programs and playing them on terminals. */
@RunWith(RobolectricTestRunner.class)
public class FilePlayTest extends StandInServerCase {
	static final Duration SECOND = Duration.ofSeconds(1);
	BrarotroFilePlayUtils player;

	@Before
	public void initPlayer() throws ReflectiveOperationException {
		// Resets the ProgramDataManager singleton, which holds the current tree, so one test's
		// loaded branches never reach the next.
		resetInstance(ProgramDataManager.class, "mProgramDataManager");
		player = new BrarotroFilePlayUtils();
		player.init(USER, PASSWORD, HOST, port, events);
		player.setOnProgramPlayListener(events);
	}

	ProgramTreeBranch load(ProgramTreeBranch branch) {
		// Counting successes before the call means a success from an earlier load cannot end this
		// wait.
		int before = events.count("onLoadProgramDataSuccessful");
		player.loadProgramData(branch, events);
		await("the programs", () -> events.count("onLoadProgramDataSuccessful") > before);
		return ProgramDataManager.getInstance().getCurParent();
	}

	static List<String> children(ProgramTreeBranch branch) {
		List<String> children = new ArrayList<>();
		for (ProgramTreeBranch child : branch.mSun) {
			children.add(child.mProgramID + " " + child.attr + " " + child.nduraion + " " + child.mstrProgramName);
		}
		return children;
	}

	/** Loads the folder Music and hands its two programs (Anthem, Morning) to the player. */
	void setPrograms() {
		// Index 0 is Music because folders sort before programs.
		ProgramTreeBranch music = load(null).mSun.get(0);
		ArrayList<ProgramData> programs = new ArrayList<>();
		for (ProgramTreeBranch child : load(music).mSun) {
			if (!child.isDir()) {
				programs.add(new ProgramData(child));
			}
		}
		player.setProgramList(programs);
		player.setTermIdList(terms(1, 2));
	}

	static ArrayList<Term> terms(int... ids) {
		ArrayList<Term> terms = new ArrayList<>();
		for (int id : ids) {
			TermBase base = new TermBase();
			base.setmID(id);
			terms.add(new Term(base));
		}
		return terms;
	}

	/** Moves the clock on until the progress of the program at index reaches seconds. */
	void awaitProgress(int index, int seconds, int total) {
		String line = "onProgressUpdate " + index + " " + seconds + " " + total;
		// Each poll advances the clock by SECOND, so progress ticks arrive while the wait runs.
		await(line, () -> events.lines.contains(line), SECOND);
	}

	/**
	 * Runs action, waits until the client has closed the connection on which it sent a command
	 * that ends with command (the client then starts or stops its progress timer), and moves the
	 * clock on by seconds.
	 */
	void run(Runnable action, String command, int seconds) {
		// The log size before the action marks where this action's lines begin, so earlier
		// connections are never matched.
		int from = server.log.size();
		action.run();
		String[] connection = new String[1];
		await(command, () -> {
			// Locked because server threads append to log while this check reads a view of it.
			synchronized (server.log) {
				List<String> log = server.log.subList(from, server.log.size());
				for (String line : log) {
					// Log lines read "[connection] > command"; the prefix up to and including ']'
					// identifies the connection, and only the first match is kept.
					if (connection[0] == null && line.contains("] > ") && line.endsWith(command)) {
						connection[0] = line.substring(0, line.indexOf(']') + 1);
					}
				}
				// The clock moves only after this close, so timer ticks are not counted before the
				// client has started or stopped its timer.
				return connection[0] != null && log.contains(connection[0] + " closed");
			}
		});
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Plays from the first program and returns the server's session, one second into it. */
	BroadcastServer.Session startPlaying() {
		setPrograms();
		run(player::play, "TOTAL_TIME", 1);
		// One clock second after play gives the first tick: index 0, 1 s of Anthem's 60.
		assertEquals("onProgressUpdate 0 1 60", last());
		return session();
	}

	String last() {
		return events.lines.get(events.lines.size() - 1);
	}

	@Test
	public void loadProgramDataGivesEachFolderFoldersFirstThenByName() {
		ProgramTreeBranch root = load(null);
		// Each entry is id, attr, duration and name; folders come first, then programs by name:
		// Music before Bell, and Archive, Anthem, Morning.
		assertEquals(Arrays.asList("2 dr 0 Music", "1 pr 30 Bell"), children(root));
		ProgramTreeBranch music = load(root.mSun.get(0));
		assertEquals(Arrays.asList("5 dr 0 Archive", "4 pr 60 Anthem", "3 pr 90 Morning"), children(music));
		assertEquals(root, music.mParent);
		// A folder with no children leaves mSun null, not empty.
		assertNull(load(music.mSun.get(0)).mSun);
	}

	/** A load that ended at an error line leaves nothing of its reply to the next load. */
	@Test
	public void aLoadAfterAFailedOneReadsOnlyItsOwnReply() throws IOException {
		// The first load gets Bell, then an error line, then Anthem; the second load, of folder 2,
		// gets only Morning. Expecting just Morning shows that the leftover Anthem line was not
		// carried over.
		player.init(USER, PASSWORD, HOST, scriptedServer("000 1\n",
				"000 1\tpr\t30\tadmin\tBell\n500 busy\n000 4\tpr\t60\tadmin\tAnthem\n000 \n",
				"000 1\n", "000 3\tpr\t90\tadmin\tMorning\n000 \n"), events);
		player.loadProgramData(null, events);
		awaitEvent("onLoadProgramDataFailed -1");
		ProgramTreeBranch music = new ProgramTreeBranch();
		music.mProgramID = 2;
		assertEquals(Arrays.asList("3 pr 90 Morning"), children(load(music)));
	}

	@Test
	public void playStartsTheFirstProgramOnTheTerminals() {
		BroadcastServer.Session session = startPlaying();
		assertEquals(Arrays.asList(1, 2), new ArrayList<>(session.termIds));
		assertEquals("4", session.values.get("PROGRAM_ID"));
		assertEquals("1", session.values.get("STAT"));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two more clock seconds give two more ticks, taking progress from 1 to 3.
		assertEquals("onProgressUpdate 0 3 60", last());
	}

	@Test
	public void pausePlaySeekNextVolumeAndStopReachTheSession() {
		BroadcastServer.Session session = startPlaying();
		int progress = events.count("onProgressUpdate");
		// Five clock seconds pass while paused, and the count of progress lines must stay the
		// same.
		run(player::pause, "STAT=2", 5);
		assertEquals("no progress while paused", progress, events.count("onProgressUpdate"));
		assertEquals("2", session.values.get("STAT"));

		player.play();
		awaitProgress(0, 2, 60);
		assertEquals("1", session.values.get("STAT"));

		player.seek(50);
		// 50 percent of Anthem's 60 s puts the server's PLAY_TIME at 30; one clock second later
		// the tick reads 31.
		awaitProgress(0, 31, 60);
		assertEquals("30", session.values.get("PLAY_TIME"));

		// playNext moves to Morning: index 1, 90 s, program id 3.
		run(player::playNext, "TOTAL_TIME", 1);
		assertEquals("onProgressUpdate 1 1 90", last());
		assertEquals("3", session.values.get("PROGRAM_ID"));

		run(() -> player.setVol(20), "playvol " + session.id + ",20", 0);
		assertEquals("20", session.values.get("VOLUME"));

		player.stop();
		// stop reports as a progress update with index -1 and zero progress and total.
		awaitEvent("onProgressUpdate -1 0 0");
		assertTrue(server.sessions.isEmpty());
	}

	@Test
	public void theLastProgramInSequenceModeFinishesThePlay() {
		startPlaying();
		// 91 clock seconds run Morning's 90 s to the end: the second-to-last line is the tick at
		// 90 of 90, then onPlayFinished.
		run(() -> player.playByIndex(1), "TOTAL_TIME", 91);
		assertEquals("onProgressUpdate 1 90 90", events.lines.get(events.lines.size() - 2));
		assertEquals("onPlayFinished", last());
		await("the session removed", () -> server.sessions.isEmpty());
	}

	@Test
	public void aHeartbeatConnectionQueriesTheSessionEvery15Seconds() {
		BroadcastServer.Session session = startPlaying();
		long opened = System.currentTimeMillis();
		String query = "> session get " + session.id + "\tNAME";
		awaitLog(query);
		// The wait runs in real time; 14 s leaves slack under the 15-second period.
		assertTrue("15 s after the session opened", System.currentTimeMillis() - opened > 14000);
		String heartbeat;
		synchronized (server.log) {
			heartbeat = server.log.stream().filter(line -> line.endsWith(query)).findFirst().get();
			String connection = heartbeat.substring(0, heartbeat.indexOf(']') + 1);
			int queryAt = server.log.indexOf(heartbeat);
			// The heartbeat logs on with its own connection before querying, and that connection
			// is not the one that added terminals to the session.
			int logonAt = server.log.indexOf(connection + " > logon 1\t" + USER + "\t" + PASSWORD);
			assertTrue("logon first on the heartbeat's own connection", 0 <= logonAt && logonAt < queryAt);
			assertTrue("not the play connection",
					server.log.indexOf(connection + " > session add_term " + session.id + ",1, 2") < 0);
		}
	}

	@Test
	public void sequenceModeStopsAtTheEndsOfTheList() {
		startPlaying();
		player.playLast();
		// In sequence mode, playLast from the first program gives 1014 and playNext from the last
		// gives 1013; both are logged before the call returns.
		assertEquals("onError 1014", last());
		run(() -> player.playByIndex(1), "TOTAL_TIME", 0);
		player.playNext();
		assertEquals("onError 1013", last());
	}

	@Test
	public void loopModeWrapsAroundAndRandomModePicksAnotherProgram() {
		startPlaying();
		player.setPlayMode(BrarotroFilePlayUtils.PLAY_MODE_LOOP);
		// In loop mode, playLast from index 0 wraps round to index 1, Morning.
		run(player::playLast, "TOTAL_TIME", 1);
		assertEquals("onProgressUpdate 1 1 90", last());
		player.setPlayMode(BrarotroFilePlayUtils.PLAY_MODE_RANDOM);
		run(player::playNext, "TOTAL_TIME", 1);
		// With two programs, random mode from index 1 can only pick index 0.
		assertEquals("onProgressUpdate 0 1 60", last());
	}

	@Test
	public void aProgramIdThatNamesNoFileIsAnError() {
		// Archive is a folder; putting its id in the play list makes play report 1002.
		ProgramTreeBranch folder = load(load(null).mSun.get(0)).mSun.get(0);
		player.setProgramList(new ArrayList<>(Arrays.asList(new ProgramData(folder))));
		player.setTermIdList(terms(1));
		player.play();
		awaitEvent("onError 1002");
	}

	@Test
	public void volumeAbove56IsRefused() {
		// Refused at once with 1012, and nothing else is logged, not even a connection failure.
		player.setVol(57);
		assertEquals(Arrays.asList("onError 1012"), events.lines);
	}
}
