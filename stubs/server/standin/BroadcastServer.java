/*
 * STAND-IN for the IP broadcast server that the library reaches. The real server commands
 * loudspeaker terminals and can't be had here; this small program speaks its text protocol on TCP
 * as the library's code uses it, on loopback, and commands no terminal. It keeps real state in
 * memory: users, terminals, groups and the program tree read from a seed file (stubs/server/
 * seed.txt), the sessions that clients open, and uploaded files, stored in a folder. The microphone
 * stream arrives on UDP port 15001; each session's MP3 payload is appended to a file in that
 * folder. It logs each command it gets and what it answers.
 *
 * Run: java stubs/server/standin/BroadcastServer.java <port> [seed file] [folder]
 */
package standin;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BroadcastServer implements Closeable {
	/** The port RealTimeUtil sends the microphone stream to. */
	public static final int UDP_PORT = 15001;
	static final Charset GBK = Charset.forName("GBK");
	static final String OK = "000 ";
	static final int BUSY = 2;

	static class Terminal {
		int id, volume, type, status;
		String name, ip, relayIp;
	}

	static class Group {
		int id;
		String name;
		String[] termIds;
	}

	public static class Program {
		public int id, parentId, duration;
		public String attr, owner, name;
		/** The uploaded content, null until a putfile has stored it. */
		public File file;

		boolean isFolder() {
			return attr.contains("d");
		}
	}

	public static class Session {
		public final int id;
		public final Set<Integer> termIds = new LinkedHashSet<>();
		/** NAME, STAT, PROGRAM_ID, PLAY_TIME and VOLUME, as the client set them. */
		public final Map<String, String> values = new LinkedHashMap<>();
		public final File stream;
		public int packets;
		public long bytes;

		Session(int id, File stream) {
			this.id = id;
			this.stream = stream;
		}
	}

	/** One client's command connection. */
	class Connection {
		final int number;
		final OutputStream out;
		String user;

		Connection(int number, OutputStream out) {
			this.number = number;
			this.out = out;
		}

		void answer(String reply) throws IOException {
			synchronized (out) {
				out.write(reply.getBytes(GBK));
				out.flush();
			}
			log("[" + number + "] < " + reply.trim().replace("\n", "\n    < "));
		}
	}

	final Map<String, String[]> users = new HashMap<>();
	final Map<Integer, Terminal> terminals = new TreeMap<>();
	final List<Group> groups = new ArrayList<>();
	public final Map<Integer, Program> programs = new TreeMap<>();
	public final Map<Integer, Session> sessions = new TreeMap<>();
	/** Every line logged, in order. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<>());
	final File folder;
	final InetAddress host = InetAddress.getLoopbackAddress();
	ServerSocket server;
	DatagramSocket udp;
	int nextSession = 1;
	int connections = 0;

	public BroadcastServer(File seed, File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		for (String line : Files.readAllLines(seed.toPath())) {
			String[] f = line.trim().split(" +", 8);
			switch (f[0]) {
				case "user":
					users.put(f[1], new String[] {f[2], f[3]});
					break;
				case "term":
					Terminal t = new Terminal();
					t.id = Integer.parseInt(f[1]);
					t.ip = f[2];
					t.volume = Integer.parseInt(f[3]);
					t.relayIp = f[4];
					t.type = Integer.parseInt(f[5]);
					t.status = Integer.parseInt(f[6]);
					t.name = f[7];
					terminals.put(t.id, t);
					break;
				case "group":
					f = line.trim().split(" +", 4);
					Group g = new Group();
					g.id = Integer.parseInt(f[1]);
					g.termIds = f[2].split(",");
					g.name = f[3];
					groups.add(g);
					break;
				case "program":
					f = line.trim().split(" +", 7);
					Program p = new Program();
					p.id = Integer.parseInt(f[1]);
					p.parentId = Integer.parseInt(f[2]);
					p.attr = f[3];
					p.duration = Integer.parseInt(f[4]);
					p.owner = f[5];
					p.name = f[6];
					programs.put(p.id, p);
					break;
				default:
					break;
			}
		}
	}

	public static void main(String[] args) throws IOException {
		File seed = new File(args.length > 1 ? args[1] : "stubs/server/seed.txt");
		File folder = new File(args.length > 2 ? args[2] : "target/broadcast-files");
		new BroadcastServer(seed, folder).start(Integer.parseInt(args[0]));
	}

	/**
	 * Listens on the loopback address: TCP on port (0 picks a free one) and UDP on UDP_PORT.
	 *
	 * @return the TCP port
	 */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, host);
		udp = new DatagramSocket(new InetSocketAddress(host, UDP_PORT));
		log("listening on " + host.getHostAddress() + ":" + server.getLocalPort() + " (tcp), "
				+ UDP_PORT + " (udp); files in " + folder);
		new Thread(this::acceptLoop, "accept").start();
		new Thread(this::receiveStream, "udp").start();
		return server.getLocalPort();
	}

	@Override
	public void close() {
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		udp.close();
	}

	void log(String line) {
		log.add(line);
		System.out.println(line);
	}

	void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				int number;
				synchronized (this) {
					number = ++connections;
				}
				new Thread(() -> serve(socket, number), "connection " + number).start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Each read is one command: the client writes a command at once and waits for the reply. */
	void serve(Socket socket, int number) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			Connection c = new Connection(number, s.getOutputStream());
			byte[] buffer = new byte[5120];
			int n;
			while ((n = in.read(buffer)) > 0) {
				String command = new String(buffer, 0, n, GBK);
				log("[" + number + "] > " + command);
				String reply;
				try {
					reply = execute(c, command);
				} catch (NumberFormatException | IndexOutOfBoundsException e) {
					reply = "400 bad command\n";
				}
				c.answer(reply);
			}
		} catch (IOException e) {
			// the client closed the connection
		}
		log("[" + number + "] closed");
	}

	String execute(Connection c, String command) throws IOException {
		if (command.startsWith("clienttype ")) {
			return OK + "client type " + command.substring(11).trim() + "\n";
		}
		if (command.startsWith("logon ")) {
			String[] f = command.split("\t", -1);
			String[] user = f.length == 3 ? users.get(f[1]) : null;
			if (user == null || !user[0].equals(f[2])) {
				return "401 logon refused\n";
			}
			c.user = f[1];
			return OK + user[1] + "\n";
		}
		if (c.user == null) {
			return "403 not logged on\n";
		}
		synchronized (this) {
			if (command.equals("term list")) {
				return termList();
			}
			if (command.equals("group list")) {
				StringBuilder reply = new StringBuilder();
				for (Group g : groups) {
					reply.append(OK).append(g.id).append('\t').append(g.name);
					for (String id : g.termIds) {
						reply.append('\t').append(id);
					}
					reply.append('\n');
				}
				return reply.append(OK).append('\n').toString();
			}
			if (command.startsWith("program ")) {
				return program(c, command.substring(8));
			}
			if (command.startsWith("session ")) {
				return session(command.substring(8));
			}
		}
		return "400 unknown command\n";
	}

	String termList() {
		StringBuilder reply = new StringBuilder();
		for (Terminal t : terminals.values()) {
			Session in = sessionOf(t.id);
			reply.append(OK).append(t.id).append('\t').append(t.name).append('\t').append(t.ip)
					.append('\t').append(t.volume).append('\t').append(t.relayIp).append('\t')
					.append(t.type).append('\t').append(in == null ? 0 : in.id).append('\t')
					.append(in == null ? t.status : BUSY).append('\n');
		}
		return reply.append(OK).append('\n').toString();
	}

	Session sessionOf(int terminal) {
		for (Session s : sessions.values()) {
			if (s.termIds.contains(terminal)) {
				return s;
			}
		}
		return null;
	}

	String program(Connection c, String command) throws IOException {
		if (command.startsWith("list")) {
			String id = command.substring(4).trim();
			int parent = id.isEmpty() ? 0 : Integer.parseInt(id);
			if (!isFolder(parent)) {
				return "404 no folder " + parent + "\n";
			}
			StringBuilder reply = new StringBuilder();
			for (Program p : programs.values()) {
				if (p.parentId == parent) {
					reply.append(OK).append(p.id).append('\t').append(p.attr).append('\t')
							.append(p.duration).append('\t').append(p.owner).append('\t')
							.append(p.name).append('\n');
				}
			}
			return reply.append(OK).append('\n').toString();
		}
		if (command.startsWith("add ")) {
			String[] f = command.substring(4).split("\t", -1);
			int parent = Integer.parseInt(f[0]);
			if (!isFolder(parent) || f[1].isEmpty() || !(f[2].equals("dr") || f[2].equals("pr"))) {
				return "400 cannot add " + f[1] + "\n";
			}
			Program p = new Program();
			p.id = programs.isEmpty() ? 1 : Collections.max(programs.keySet()) + 1;
			p.parentId = parent;
			p.attr = f[2];
			p.owner = c.user;
			p.name = f[1];
			programs.put(p.id, p);
			return OK + p.id + "\n";
		}
		if (command.startsWith("putfile ")) {
			Program p = programs.get(Integer.parseInt(command.substring(8).trim()));
			if (p == null || p.isFolder()) {
				return "404 no file " + command.substring(8).trim() + "\n";
			}
			ServerSocket data = new ServerSocket(0, 1, host);
			data.setSoTimeout(30000);
			new Thread(() -> receiveFile(c, p, data), "putfile " + p.id).start();
			return OK + "0.0.0.0 " + data.getLocalPort() + "\n";
		}
		return "400 unknown command\n";
	}

	boolean isFolder(int id) {
		Program p = programs.get(id);
		return id == 0 || (p != null && p.isFolder());
	}

	/** Stores what the client writes on the data port, then says so on its command connection. */
	void receiveFile(Connection c, Program p, ServerSocket data) {
		File file = new File(folder, "program-" + p.id);
		try (ServerSocket d = data; Socket s = d.accept()) {
			long size = Files.copy(s.getInputStream(), file.toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			synchronized (this) {
				p.file = file;
			}
			log("[" + c.number + "] stored " + size + " bytes as program " + p.id + " " + p.name);
			c.answer(OK + "stored " + p.id + " " + size + "\n");
		} catch (IOException e) {
			log("[" + c.number + "] putfile " + p.id + " failed: " + e);
		}
	}

	String session(String command) {
		if (command.startsWith("new ")) {
			String[] f = command.substring(4).split("\t", -1);
			if (f.length != 4) {
				return "400 bad session\n";
			}
			int id = nextSession++;
			Session s = new Session(id, new File(folder, "session-" + id + ".mp3"));
			s.values.put("NAME", f[0]);
			sessions.put(s.id, s);
			return OK + s.id + "\n";
		}
		int space = command.indexOf(' ');
		String verb = command.substring(0, space);
		String[] f = command.substring(space + 1).split(verb.equals("set") || verb.equals("get") ? "\t" : ",");
		Session s = sessions.get(Integer.parseInt(f[0].trim()));
		if (s == null) {
			return "404 no session " + f[0].trim() + "\n";
		}
		switch (verb) {
			case "add_term":
			case "rm_term":
				List<Integer> ids = new ArrayList<>();
				for (int i = 1; i < f.length; i++) {
					ids.add(Integer.parseInt(f[i].trim()));
					if (!terminals.containsKey(ids.get(i - 1))) {
						return "404 no terminal " + f[i].trim() + "\n";
					}
				}
				for (Integer id : ids) {
					if (verb.equals("add_term")) {
						Session other = sessionOf(id);
						if (other != null) {
							other.termIds.remove(id);
						}
						s.termIds.add(id);
					} else {
						s.termIds.remove(id);
					}
				}
				return OK + s.termIds.size() + " terminals\n";
			case "playvol":
				int volume = Integer.parseInt(f[1].trim());
				String program = s.values.get("PROGRAM_ID");
				if (program != null && (!programs.containsKey(Integer.parseInt(program))
						|| programs.get(Integer.parseInt(program)).isFolder())) {
					return "406 invalid program " + program + "\n";
				}
				if (volume < 0 || volume > 56) {
					return "400 volume out of range\n";
				}
				s.values.put("VOLUME", String.valueOf(volume));
				return OK + "VOLUME=" + volume + "\n";
			case "set":
				Map<String, String> values = new LinkedHashMap<>(s.values);
				for (int i = 1; i < f.length; i++) {
					String key = f[i].substring(0, f[i].indexOf('='));
					String value = f[i].substring(key.length() + 1);
					boolean valid = key.equals("NAME")
							|| (key.equals("STAT") && value.matches("[012]"))
							|| (key.equals("PROGRAM_ID") || key.equals("PLAY_TIME")) && Integer.parseInt(value) >= 0;
					if (!valid) {
						return "400 bad value " + f[i] + "\n";
					}
					values.put(key, value);
				}
				s.values.putAll(values);
				return OK + "set\n";
			case "get":
				String key = f[1].trim();
				String value = s.values.get(key);
				if (key.equals("TOTAL_TIME")) {
					Program p = s.values.containsKey("PROGRAM_ID")
							? programs.get(Integer.parseInt(s.values.get("PROGRAM_ID"))) : null;
					value = p == null ? null : String.valueOf(p.duration);
				}
				return value == null ? "404 no " + key + "\n" : OK + key + "=" + value + "\n";
			case "rm":
				sessions.remove(s.id);
				log("session " + s.id + " removed; its stream: " + s.packets + " packets, " + s.bytes
						+ " bytes of MP3" + (s.packets > 0 ? " in " + s.stream : ""));
				return OK + "removed " + s.id + "\n";
			default:
				return "400 unknown command\n";
		}
	}

	/** Appends each packet's payload (after a 4-byte session id and a 4-byte sequence number). */
	void receiveStream() {
		byte[] buffer = new byte[65536];
		while (!udp.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				udp.receive(packet);
				if (packet.getLength() < 8) {
					continue;
				}
				ByteBuffer header = ByteBuffer.wrap(buffer, 0, 8);
				int id = header.getInt();
				int sequence = header.getInt();
				Session s;
				synchronized (this) {
					s = sessions.get(id);
				}
				if (s == null) {
					log("udp: packet " + sequence + " for no session (" + id + "), dropped");
					continue;
				}
				try (FileOutputStream out = new FileOutputStream(s.stream, true)) {
					out.write(buffer, 8, packet.getLength() - 8);
				}
				synchronized (this) {
					s.packets++;
					s.bytes += packet.getLength() - 8;
				}
				if (s.packets == 1) {
					log("udp: session " + id + " stream begins, packet " + sequence);
				}
			} catch (IOException e) {
				// closed
			}
		}
	}
}
