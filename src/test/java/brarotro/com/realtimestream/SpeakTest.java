/*
 * Tests BrarotroSpeak against the server. It covers loading and ordering terminals and groups,
 * opening an intercom session that streams microphone audio, volume, removing terminals, and
 * refusals. Each test gets a freshly reset singleton logged on to the server, with ToneMicrophone
 * installed. stopSpeak(null) after every test ends any recording still running. Two tests pass
 * scripted replies instead, to check how malformed term lines are cut off.
 */
package brarotro.com.realtimestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import brarotro.com.realtimestream.bean.Term;
import brarotro.com.realtimestream.bean.TermGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BroadcastServer;
import standin.ToneMicrophone;

/** BrarotroSpeak: terminals and groups, live intercom, volume and removing terminals. */
@RunWith(RobolectricTestRunner.class)
public class SpeakTest extends StandInServerCase {
	BrarotroSpeak speak;

	@Before
	public void initSpeak() throws ReflectiveOperationException {
		resetInstance(BrarotroSpeak.class, "mInstance");
		speak = BrarotroSpeak.Instance();
		speak.init(USER, PASSWORD, HOST, port, events);
		ToneMicrophone.install();
	}

	@After
	public void stopRecording() {
		// Runs after every test so no recording carries into the next; no listener is passed
		// because nothing is checked afterwards.
		speak.stopSpeak(null);
	}

	ArrayList<Term> loadTerms() {
		speak.getTermList(events);
		awaitEvent("onLoadTermSuccessful");
		return events.terms;
	}

	/** Starts speaking to terminals 1 and 2 and returns the server's session. */
	BroadcastServer.Session startSpeaking() {
		// subList is a view, so the first two terms are copied before being handed to startSpeak.
		speak.startSpeak(new ArrayList<>(loadTerms().subList(0, 2)), events);
		awaitEvent("startSpeakSuccessful");
		return session();
	}

	static List<Object> describe(TermGroup group) {
		return Arrays.asList(group.getId(), group.getName(), group.getTermIdList());
	}

	@Test
	public void getTermListGivesGroupsByNameAndTheirTermsByStatusThenName() {
		ArrayList<Term> terms = loadTerms();
		assertEquals(5, terms.size());
		assertEquals("Lobby", terms.get(0).getName());
		List<List<Object>> groups = new ArrayList<>();
		for (TermGroup group : events.groups) {
			groups.add(describe(group));
		}
		// East wing: Lobby (idle) before Canteen (offline); West wing: Gym before Library
		assertEquals(Arrays.asList(
				Arrays.asList(2, "East wing", Arrays.asList(1, 2)),
				Arrays.asList(1, "West wing", Arrays.asList(3, 4)),
				Arrays.asList(-1, "未分组", Arrays.asList(5))), groups);
	}

	@Test
	public void startSpeakOpensASessionAndStreamsMp3() throws IOException {
		BroadcastServer.Session session = startSpeaking();
		assertEquals(Arrays.asList(1, 2), new ArrayList<>(session.termIds));
		// No volume was set before startSpeak, so the session opens at 40.
		assertEquals("40", session.values.get("VOLUME"));
		assertEquals("1", session.values.get("STAT"));
		// Five packets ensure the stream file has enough data for its first bytes to be read.
		await("packets of the microphone stream", () -> session.packets >= 5);
		byte[] stream = Files.readAllBytes(session.stream.toPath());
		// an MPEG audio frame header: 11 sync bits, then MPEG-1 Layer III
		assertEquals(0xFF, stream[0] & 0xFF);
		assertEquals(0xFA, stream[1] & 0xFE);
	}

	@Test
	public void stopSpeakRemovesTheSession() {
		startSpeaking();
		speak.stopSpeak(events);
		awaitEvent("stopSpeakSuccessful");
		assertTrue(server.sessions.isEmpty());
	}

	@Test
	public void setVolDuringASessionChangesItsVolume() {
		BroadcastServer.Session session = startSpeaking();
		speak.setVol(30, events);
		awaitEvent("setVolumeSuccessful 30");
		assertEquals("30", session.values.get("VOLUME"));
	}

	@Test
	public void deleteTermByIdTakesTheTerminalOutOfTheSession() {
		BroadcastServer.Session session = startSpeaking();
		speak.deleteTermById(2, events);
		awaitEvent("deleteTermSuccessful [2]");
		assertEquals(Arrays.asList(1), new ArrayList<>(session.termIds));
	}

	@Test
	public void startSpeakWhileSpeakingIsRefused() {
		startSpeaking();
		speak.startSpeak(events.terms, events);
		// Refused at once with 105, and the server still holds only the first session.
		assertEquals("startSpeakFailed 105", events.lines.get(events.lines.size() - 1));
		assertEquals(1, server.sessions.size());
	}

	@Test
	public void argumentsOutsideTheRulesAreRefusedWithoutAServer() {
		// -1 and 57 both give 103, an empty list and a null term give 102, and stopSpeak with no
		// session succeeds; all are logged before the calls return.
		speak.setVol(-1, events);
		speak.setVol(57, events);
		speak.deleteTermList(new ArrayList<Term>(), events);
		speak.deleteTerm(null, events);
		speak.stopSpeak(events);
		assertEquals(Arrays.asList("setVolumeFailed 103", "setVolumeFailed 103", "deleteTermFailed 102",
				"deleteTermFailed 102", "stopSpeakSuccessful"), events.lines);
	}

	/** A volume change asked for while a terminal is being removed waits for the removal. */
	@Test
	public void setVolWhileATerminalIsBeingRemovedRunsAfterTheRemoval() {
		BroadcastServer.Session session = startSpeaking();
		// setVol is called straight after deleteTermById, before the removal's reply, yet both
		// succeed and the session ends with terminal 1 at volume 30.
		speak.deleteTermById(2, events);
		speak.setVol(30, events);
		awaitEvent("deleteTermSuccessful [2]");
		awaitEvent("setVolumeSuccessful 30");
		assertEquals(Arrays.asList(1), new ArrayList<>(session.termIds));
		assertEquals("30", session.values.get("VOLUME"));
	}

	/**
	 * A term line that lacks fields ends the term list and keeps the terms before it; a group whose
	 * terms are all unknown is dropped, and so are unknown ids in a group.
	 */
	@Test
	public void malformedTermsAndUnknownGroupMembersAreLeftOut() throws IOException {
		// The third reply holds a complete Lobby, then Canteen with only id and name. The fourth
		// holds Ghosts with ids 8 and 9, neither of them loaded, and East wing with 1 and 2, of
		// which only 1 was kept.
		speak.init(USER, PASSWORD, HOST, scriptedServer("000 client type 1\n", "000 10\n",
				"000 1\tLobby\t127.0.1.1\t40\t127.0.0.1\t1\t0\t1\n000 2\tCanteen\n000 \n",
				"000 3\tGhosts\t8\t9\n000 2\tEast wing\t1\t2\n000 \n"), events);
		loadTerms();
		assertEquals(1, events.terms.size());
		assertEquals(1, events.groups.size());
		assertEquals(Arrays.asList(2, "East wing", Arrays.asList(1)), describe(events.groups.get(0)));
	}

	/** So does a term line whose volume is not a number. */
	@Test
	public void aTermFieldThatIsNotANumberEndsTheTermList() throws IOException {
		// Canteen's fourth field, the volume, is loud instead of a number, so the list ends after
		// Lobby.
		speak.init(USER, PASSWORD, HOST, scriptedServer("000 client type 1\n", "000 10\n",
				"000 1\tLobby\t127.0.1.1\t40\t127.0.0.1\t1\t0\t1\n000 2\tCanteen\t127.0.1.2\tloud\t127.0.0.1\t1\t0\t1\n000 \n",
				"000 \n"), events);
		assertEquals(1, loadTerms().size());
	}
}
