package brarotro.com.realtimestream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import standin.BroadcastServer;

/**
 * Starts the stand-in broadcast server from stubs/server, with its seed, for each test, and runs
 * the main looper, where the library's results arrive, until a callback has come.
 */
public abstract class StandInServerCase {
	static final String USER = "admin";
	static final String PASSWORD = "admin123";
	static final String HOST = "127.0.0.1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	BroadcastServer server;
	int port;
	final Events events = new Events();

	@Before
	public void startServer() throws IOException {
		// The relative seed path needs the project root as the working directory.
		server = new BroadcastServer(new File("stubs/server/seed.txt"), folder.newFolder("server"));
		port = server.start(0);
	}

	@After
	public void stopServer() {
		// start binds the fixed UDP_PORT, so this must run before the next test's start can bind
		// it again.
		server.close();
	}

	/** Runs the main looper until condition holds, 25 s of real time at the most. */
	void await(String what, BooleanSupplier condition) {
		await(what, condition, Duration.ZERO);
	}

	/** The same, moving the clock on by clockStep at each pass. */
	void await(String what, BooleanSupplier condition, Duration clockStep) {
		// The deadline uses wall-clock time, so clock steps given to idleFor never shorten it.
		long end = System.currentTimeMillis() + 25000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + "; callbacks: " + events.lines,
					System.currentTimeMillis() < end);
			// Duration.ZERO runs only tasks already due; a positive step also moves the looper
			// clock on, so delayed posts run.
			shadowOf(getMainLooper()).idleFor(clockStep);
			// Parks 10 ms so background threads can progress between polls.
			LockSupport.parkNanos(10_000_000L);
		}
	}

	void awaitEvent(String line) {
		await(line, () -> events.lines.contains(line));
	}

	/** The server's session, once a client has opened one. */
	BroadcastServer.Session session() {
		await("a session on the server", () -> {
			// The server changes this TreeMap under its own monitor, so it is read under that
			// lock.
			synchronized (server) {
				return !server.sessions.isEmpty();
			}
		});
		synchronized (server) {
			return server.sessions.values().iterator().next();
		}
	}

	/** Waits until the server's log has a line that ends with the given text. */
	void awaitLog(String end) {
		await("the server to log " + end, () -> {
			synchronized (server.log) {
				return server.log.stream().anyMatch(line -> line.endsWith(end));
			}
		});
	}

	static int unusedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A server that answers each request with the next of the given replies; when the client closes
	 * its connection, the next request comes on a new one.
	 */
	static int scriptedServer(String... replies) throws IOException {
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket l = listener) {
				Socket socket = l.accept();
				byte[] request = new byte[5120];
				for (String reply : replies) {
					// A read of -1 means the client closed, so the next request is read from a new
					// connection; for example, replies A and B with a reconnect between them go
					// out on two connections.
					while (socket.getInputStream().read(request) < 0) {
						socket.close();
						socket = l.accept();
					}
					socket.getOutputStream().write(reply.getBytes(Charset.forName("GBK")));
				}
				socket.getInputStream().read(request);
				socket.close();
			} catch (IOException e) {
				// the client went away
			}
		}).start();
		return listener.getLocalPort();
	}

	/** Drops a facade's or manager's shared instance, so each test starts from a new one. */
	static void resetInstance(Class<?> type, String field) throws ReflectiveOperationException {
		Field instance = type.getDeclaredField(field);
		instance.setAccessible(true);
		// This works only for a static field of non-primitive type; the object argument is ignored
		// for statics.
		instance.set(null, null);
	}
}
