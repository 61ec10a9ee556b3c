package brarotro.com.realtimestream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import standin.BroadcastServer;

/** BrarotroUploadFileUtils: uploading audio files into the user's folder on the server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends StandInServerCase {
	BrarotroUploadFileUtils upload;

	@Before
	public void initUpload() {
		upload = new BrarotroUploadFileUtils();
		upload.init(USER, PASSWORD, HOST, port, events);
		upload.setOnUploadFileListener(events);
	}

	String file(String name, int size) throws IOException {
		byte[] content = new byte[size];
		// Seeding with the size makes the contents repeatable, and files of different sizes
		// differ.
		new Random(size).nextBytes(content);
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content);
		return file.getPath();
	}

	/** Asserts that the server stored the file as a program of that name in the user's folder. */
	void assertStored(String name, String path) throws IOException {
		for (BroadcastServer.Program program : server.programs.values()) {
			if (program.name.equals(name)) {
				// The parent must be the folder named after the user.
				assertEquals(USER, server.programs.get(program.parentId).name);
				assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(program.file.toPath()));
				return;
			}
		}
		throw new AssertionError("no program " + name);
	}

	void awaitFinished(int count) {
		// The count is exact: onUploadFinish comes once per uploadFile call, and two files gave
		// one, so the second upload waits for 2.
		await("onUploadFinish", () -> events.count("onUploadFinish") == count);
	}

	@Test
	public void uploadFileStoresEachFileWholeInTheUsersFolder() throws IOException {
		String first = file("first.mp3", 7000);
		String second = file("second.mp3", 12000);
		upload.uploadFile(new ArrayList<>(Arrays.asList(first, second)));
		awaitFinished(1);
		// Stored names drop the .mp3 extension.
		assertStored("first", first);
		assertStored("second", second);
		assertTrue(events.lines.contains("onUploadProgressUpdate 1 100"));
		assertTrue(events.lines.contains("onUploadProgressUpdate 2 100"));
		for (String line : events.lines) {
			assertTrue(line, !line.startsWith("onUploadProgressUpdate") || Integer.parseInt(line.split(" ")[2]) <= 100);
		}

		// a later upload, of one file, starts at its first file and finds the folder made above
		String third = file("third.mp3", 100);
		upload.uploadFile(third);
		awaitFinished(2);
		assertStored("third", third);
		// The folder add command (parent 0, name admin, attribute dr) was logged once across both
		// uploads, so the second upload reused the folder.
		assertEquals(1, server.log.stream().filter(line -> line.endsWith("> program add 0\tadmin\tdr")).count());
	}

	/** The data channel's progress for a 40 MB file, 30 MB of it sent. */
	@Test
	public void progressOfALargeFileIsItsShareInPercent() {
		// arg1 is the bytes sent and arg2 the total, so 30,000,000 / 40,000,000 gives 75; note
		// that 30,000,000 × 100 is already beyond Integer.MAX_VALUE.
		Message.obtain(upload.uploadFileManager.getDataHandler(), 1, 30_000_000, 40_000_000).sendToTarget();
		// idle runs the posted message at once on the main looper.
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("onUploadProgressUpdate 1 75"), events.lines);
	}

	@Test
	public void aMissingFileFailsTheUpload() {
		upload.uploadFile(new File(folder.getRoot(), "missing.mp3").getPath());
		awaitEvent("onUploadFailed 1001");
	}
}
