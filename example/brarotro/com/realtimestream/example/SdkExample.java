/*
 * Takes the three library facades in turn: intercom, program playback, then file upload. It runs
 * them against a broadcast server and prints what every callback returns. Each callback prints
 * through print, which raises the shared callbacks counter. awaitCallbacks idles the Robolectric
 * main looper until that counter has grown by the number a step expects. settle idles the looper
 * for about half a second after commands that only report failures. speak must run first because
 * it fills terms, which playPrograms needs for its terminal list; each stage returns early when
 * the data it depends on did not load.
 */
package brarotro.com.realtimestream.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import brarotro.com.realtimestream.BrarotroFilePlayUtils;
import brarotro.com.realtimestream.BrarotroSpeak;
import brarotro.com.realtimestream.BrarotroUploadFileUtils;
import brarotro.com.realtimestream.bean.ProgramData;
import brarotro.com.realtimestream.bean.ProgramTreeBranch;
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
import brarotro.com.realtimestream.manager.ProgramDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import standin.ToneMicrophone;

/**
 * The library's example: a caller that goes through each facade once against a broadcast server
 * (the stand-in in stubs/server), printing what every callback returns. Robolectric is its host:
 * results come back on the main looper, which this example idles until each callback has come.
 * Settings: -Dserver.host (127.0.0.1 by default) and -Dserver.port (8000).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
	/**
	 * Integer.getInteger falls back to 8000 when the property is missing or is not a number, so a
	 * mistyped port silently becomes the default.
	 */
	static final String HOST = System.getProperty("server.host", "127.0.0.1");
	static final int PORT = Integer.getInteger("server.port", 8000);
	/** The user of the stand-in's seed, stubs/server/seed.txt. */
	static final String USER = "admin";
	static final String PASSWORD = "admin123";

	/** How many callbacks have come so far. */
	int callbacks;
	/**
	 * Set by the term-list callback and left null when loading fails; speak and playPrograms both
	 * check for null. Code further on takes subList(0, 2), so at least two terms must have loaded.
	 */
	ArrayList<Term> terms;
	ArrayList<TermGroup> groups;

	/**
	 * Counting calls here is how awaitCallbacks learns that a reply has come; plain println lines,
	 * such as the term and group listings, are not counted.
	 */
	void print(String line) {
		System.out.println(line);
		callbacks++;
	}

	void step(String line) {
		System.out.println();
		System.out.println("== " + line);
	}

	/** Runs the main looper until count more callbacks have come (30 s at the most). */
	void awaitCallbacks(int count, boolean advanceClock) {
		// The target is relative to the current count, so callbacks that came before the call
		// never satisfy this wait. For example, with callbacks at 4 and count 3, the loop runs
		// until callbacks reaches 7.
		int until = callbacks + count;
		long end = System.currentTimeMillis() + 30000;
		while (callbacks < until) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no callback came within 30 s");
			}
			// Playback progress ticks are driven by the looper's clock, so waits for them move it
			// one simulated second per pass; idle() alone runs only what is already due.
			if (advanceClock) {
				shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			} else {
				shadowOf(getMainLooper()).idle();
			}
			// Sleeping 20 ms of real time lets the network threads post their results between
			// passes, instead of spinning the loop against the 30 s deadline.
			LockSupport.parkNanos(20_000_000L);
		}
	}

	/** For the commands that report only failures: runs the main looper for a while of real time. */
	void settle() {
		// 25 passes of 20 ms give about half a second of real time for a failure report to land; a
		// success posts nothing, so there is no count to wait for.
		for (int i = 0; i < 25; i++) {
			shadowOf(getMainLooper()).idle();
			LockSupport.parkNanos(20_000_000L);
		}
	}

	/**
	 * Shared by all three init calls. Because it goes through print, a connection failure also
	 * counts as a callback and can end a wait that was meant for another reply.
	 */
	final OnConnectServerListener connectListener = new OnConnectServerListener() {
		@Override
		public void connectServerFail() {
			print("connectServerFail()");
		}
	};

	@Test
	public void run() throws IOException {
		System.out.println("server " + HOST + ":" + PORT + ", user " + USER);
		speak();
		playPrograms();
		uploadFiles();
	}

	void speak() {
		BrarotroSpeak speak = BrarotroSpeak.Instance();
		step("BrarotroSpeak.init, getTermList");
		// init returns before any reply has come; results reach the listener on the main looper,
		// which is why the next line is followed by a wait.
		speak.init(USER, PASSWORD, HOST, PORT, connectListener);
		speak.getTermList(new OnLoadTermDataListener() {
			@Override
			public void onLoadTermSuccessful(ArrayList<Term> loadedTerms, ArrayList<TermGroup> loadedGroups) {
				terms = loadedTerms;
				groups = loadedGroups;
				print("onLoadTermSuccessful: " + loadedTerms.size() + " terms, " + loadedGroups.size() + " groups");
				for (Term term : loadedTerms) {
					System.out.println("  term " + term.getId() + " " + term.getName());
				}
				for (TermGroup group : loadedGroups) {
					System.out.println("  group " + group.getId() + " " + group.getName() + " " + group.getTermIdList());
				}
			}

			@Override
			public void onLoadTermFailed(ErrorMessage message) {
				print("onLoadTermFailed: " + describe(message));
			}
		});
		awaitCallbacks(1, false);
		// Without terms the following steps would fail on terms.get(0); playPrograms checks the
		// same field and skips playback as well.
		if (terms == null) {
			return;
		}

		step("startSpeak to terminals " + terms.get(0).getId() + " and " + terms.get(1).getId()
				+ " (a 440 Hz tone stands for the microphone)");
		// Installed before startSpeak so it is already in place when speaking begins.
		ToneMicrophone.install();
		// subList is only a view over terms, so the first two terms are copied into a new
		// ArrayList before being passed.
		speak.startSpeak(new ArrayList<>(terms.subList(0, 2)), new OnStartSpeakListener() {
			@Override
			public void startSpeakSuccessful() {
				print("startSpeakSuccessful()");
			}

			@Override
			public void startSpeakFailed(ErrorMessage message) {
				print("startSpeakFailed: " + describe(message));
			}
		});
		awaitCallbacks(1, false);
		// After the success callback, settle lets the session run for a moment and gives any later
		// failure report time to arrive before setVol.
		settle();

		step("setVol(30)");
		speak.setVol(30, new OnSetVolumeListener() {
			@Override
			public void setVolumeSuccessful(int volume) {
				print("setVolumeSuccessful(" + volume + ")");
			}

			@Override
			public void setVolumeFailed(ErrorMessage message) {
				print("setVolumeFailed: " + describe(message));
			}
		});
		awaitCallbacks(1, false);

		step("deleteTermById(" + terms.get(1).getId() + ")");
		// Removes the second terminal from the running session; the settle after it lets any
		// follow-up report arrive before stopSpeak.
		speak.deleteTermById(terms.get(1).getId(), new OnDeleteTermListener() {
			@Override
			public void deleteTermSuccessful(ArrayList<Integer> termIds) {
				print("deleteTermSuccessful(" + termIds + ")");
			}

			@Override
			public void deleteTermFailed(ErrorMessage message) {
				print("deleteTermFailed: " + describe(message));
			}
		});
		awaitCallbacks(1, false);
		settle();

		step("stopSpeak");
		speak.stopSpeak(new OnStopSpeakListener() {
			@Override
			public void stopSpeakSuccessful() {
				print("stopSpeakSuccessful()");
			}

			@Override
			public void stopSpeakFailed(ErrorMessage message) {
				print("stopSpeakFailed: " + describe(message));
			}
		});
		awaitCallbacks(1, false);
	}

	void playPrograms() {
		BrarotroFilePlayUtils player = BrarotroFilePlayUtils.Instance();
		step("BrarotroFilePlayUtils.init, loadProgramData of the root");
		player.init(USER, PASSWORD, HOST, PORT, connectListener);
		OnLoadProgramDataListener loadListener = new OnLoadProgramDataListener() {
			@Override
			public void onLoadProgramDataSuccessful() {
				// The success callback carries no data, so the listing is read from
				// ProgramDataManager's current parent, which the load has just set.
				ProgramTreeBranch parent = ProgramDataManager.getInstance().getCurParent();
				print("onLoadProgramDataSuccessful: " + parent.mstrProgramName);
				// mSun is null for a branch with no children, so an empty list takes its place for
				// the loop.
				for (ProgramTreeBranch child : parent.mSun == null ? new ArrayList<ProgramTreeBranch>() : parent.mSun) {
					System.out.println("  " + (child.isDir() ? "folder " : "program ") + child.mProgramID + " "
							+ child.mstrProgramName + " " + child.nduraion + " s");
				}
			}

			@Override
			public void onLoadProgramDataFailed(ErrorMessage message) {
				print("onLoadProgramDataFailed: " + describe(message));
			}
		};
		// A null branch loads the root.
		player.loadProgramData(null, loadListener);
		awaitCallbacks(1, false);
		ProgramTreeBranch root = ProgramDataManager.getInstance().getRoot();
		ProgramTreeBranch folder = null;
		// folder is set only while it is still null, so the first folder among the root's children
		// wins.
		for (ProgramTreeBranch child : root.mSun == null ? new ArrayList<ProgramTreeBranch>() : root.mSun) {
			if (child.isDir() && folder == null) {
				folder = child;
			}
		}
		if (folder == null || terms == null) {
			return;
		}

		step("loadProgramData of folder " + folder.mstrProgramName);
		player.loadProgramData(folder, loadListener);
		awaitCallbacks(1, false);

		ArrayList<ProgramData> programs = new ArrayList<>();
		// Only programs go into the play list; subfolders are skipped, and each ProgramData reads
		// its id, name and duration through to its branch.
		for (ProgramTreeBranch child : folder.mSun) {
			if (!child.isDir()) {
				programs.add(new ProgramData(child));
			}
		}
		step("setProgramList (" + programs.size() + " programs), setTermIdList, play");
		player.setProgramList(programs);
		player.setTermIdList(new ArrayList<>(terms.subList(0, 2)));
		player.setOnProgramPlayListener(new OnProgramPlayListener() {
			@Override
			public void onProgressUpdate(int index, int progress, int totalTime) {
				print("onProgressUpdate(" + index + ", " + progress + ", " + totalTime + ")");
			}

			@Override
			public void onPlayFinished() {
				print("onPlayFinished()");
			}

			@Override
			public void onError(ErrorMessage message) {
				print("onError: " + describe(message));
			}
		});
		player.play();
		// Three progress ticks are awaited while the clock moves one second per pass.
		awaitCallbacks(3, true);

		step("seek(50)");
		// The argument is a percentage of the current program; in FilePlayTest, 50 on the
		// 60-second Anthem puts play at 30 s.
		player.seek(50);
		settle();
		awaitCallbacks(1, true);

		step("playNext");
		player.playNext();
		settle();
		awaitCallbacks(2, true);

		step("pause");
		player.pause();
		settle();
		// Moves the clock two seconds without waiting for callbacks, so the output shows that no
		// progress lines appear while paused.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("(two seconds on the clock, no progress while paused)");

		step("play");
		player.play();
		settle();
		awaitCallbacks(1, true);

		step("setVol(30)");
		// The player's setVol takes no listener; only a failure is reported, through onError.
		player.setVol(30);
		settle();

		step("stop");
		player.stop();
		// stop reports once, as a progress update with index -1 and zeroes, which this single
		// callback wait catches.
		awaitCallbacks(1, false);
	}

	void uploadFiles() throws IOException {
		File dir = new File(System.getProperty("java.io.tmpdir"), "realtimestream-example");
		dir.mkdirs();
		ArrayList<String> paths = new ArrayList<>();
		for (int n = 1; n <= 2; n++) {
			File file = new File(dir, "clip" + n + ".mp3");
			// File n gets 6000·n bytes, all of value n: clip1 is 6000 bytes of 1 and clip2 is
			// 12000 bytes of 2, so the two uploads differ in size and content.
			byte[] content = new byte[6000 * n];
			Arrays.fill(content, (byte) n);
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(content);
			}
			paths.add(file.getPath());
		}
		BrarotroUploadFileUtils upload = BrarotroUploadFileUtils.Instance();
		step("BrarotroUploadFileUtils.init, uploadFile " + paths);
		upload.init(USER, PASSWORD, HOST, PORT, connectListener);
		// A one-element array, because the anonymous listener can capture only effectively final
		// locals; finish, cancel and failure all set it.
		final boolean[] done = new boolean[1];
		upload.setOnUploadFileListener(new OnUploadFileListener() {
			@Override
			public void onUploadProgressUpdate(int file, int percent) {
				print("onUploadProgressUpdate(" + file + ", " + percent + ")");
			}

			@Override
			public void onUploadFinish() {
				done[0] = true;
				print("onUploadFinish()");
			}

			@Override
			public void onUPloadCancel() {
				done[0] = true;
				print("onUPloadCancel()");
			}

			@Override
			public void onUploadFailed(ErrorMessage message) {
				done[0] = true;
				print("onUploadFailed: " + describe(message));
			}
		});
		upload.uploadFile(paths);
		// Waits one callback at a time until finish, cancel or failure; progress updates only keep
		// the loop going, and each wait still throws after 30 s with no callback.
		while (!done[0]) {
			awaitCallbacks(1, false);
		}
	}

	static String describe(ErrorMessage message) {
		// Code and text separated by a space, as the lines above print it.
		return message.getErrorCode() + " " + message.getErrorMessage();
	}
}
