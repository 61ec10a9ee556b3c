/*
 * Checks that all three facades report failure when the server refuses the logon or cannot be
 * reached. startEveryJob gives every facade the same Events object and starts one job on each: the
 * term list, a program load, play and an upload. The refused-logon test then waits for each job's
 * own failure code. The unreachable test waits for exactly four connection failures, one per job.
 */
package brarotro.com.realtimestream;

import brarotro.com.realtimestream.bean.ProgramData;
import brarotro.com.realtimestream.bean.ProgramTreeBranch;
import brarotro.com.realtimestream.manager.ProgramDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** What every facade tells its caller when the server refuses the logon or can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class RefusalsTest extends StandInServerCase {
	BrarotroSpeak speak;
	/**
	 * The player and upload facades are built directly, while BrarotroSpeak comes from Instance
	 * after its singleton has been reset.
	 */
	BrarotroFilePlayUtils player = new BrarotroFilePlayUtils();
	BrarotroUploadFileUtils upload = new BrarotroUploadFileUtils();
	String file;

	@Before
	public void newInstances() throws ReflectiveOperationException, IOException {
		resetInstance(BrarotroSpeak.class, "mInstance");
		resetInstance(ProgramDataManager.class, "mProgramDataManager");
		speak = BrarotroSpeak.Instance();
		file = new File(folder.getRoot(), "clip.mp3").getPath();
		Files.write(new File(file).toPath(), new byte[100]);
	}

	/** Starts each job once, against the server at port with the given password. */
	void startEveryJob(int port, String password) {
		speak.init(USER, password, HOST, port, events);
		player.init(USER, password, HOST, port, events);
		upload.init(USER, password, HOST, port, events);
		upload.setOnUploadFileListener(events);
		player.setOnProgramPlayListener(events);
		ProgramTreeBranch bell = new ProgramTreeBranch();
		bell.mProgramID = 1;
		// Program id 1 is Bell on the server, so play asks for an existing program once it has
		// logged on.
		player.setProgramList(new ArrayList<>(Arrays.asList(new ProgramData(bell))));
		player.setTermIdList(FilePlayTest.terms(1));

		speak.getTermList(events);
		player.loadProgramData(null, events);
		player.play();
		upload.uploadFile(file);
	}

	@Test
	public void aRefusedLogonIsReportedByEveryJob() {
		// Each job reports the refused logon with its own code: 1010 for the term list, 301 for
		// program loading, 1000 for play and 1003 for upload.
		startEveryJob(port, "wrong");
		awaitEvent("onLoadTermFailed 1010");
		awaitEvent("onLoadProgramDataFailed 301");
		awaitEvent("onError 1000");
		awaitEvent("onUploadFailed 1003");
	}

	@Test
	public void anUnreachableServerIsReportedToEveryCaller() throws IOException {
		// unusedPort gives a port nothing listens on, so every one of the four jobs fails to
		// connect.
		startEveryJob(unusedPort(), PASSWORD);
		await("four connectServerFail", () -> events.count("connectServerFail") == 4);
	}
}
