package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for a door controller that the server reaches on the TCP frame protocol, as the server's
 * CommandBuilder, CommandDispatcher and Encrypt write a frame and its CommandParser reads one: STX,
 * payload size, index, destination, source, command, payload, XOR, SUM, ETX, with the bytes from
 * the index up to the XOR ciphered by ipass.encrypt.seed. It listens on a port, checks every frame (STX, size,
 * ETX, SUM, seed cipher, XOR, destination) and answers each command from the state it keeps: users,
 * fingerprint templates, timezones, holidays, a FIFO of access logs, configuration fields, mifare
 * cards, a clock offset and an enrolment in progress. It is not the device's firmware: it does
 * only what the server's code needs from a controller, written from the server's frame code, and
 * it is built on the JDK alone so that it checks the server's frames independently.
 * <p>
 * Start it by hand from the repository root (the seed is {@code ipass.encrypt.seed} in
 * app/ipass.properties):
 * {@code ./run.sh stubs.ControllerDevice <port> <number> <model> <firmware> <seed> [hardware]}.
 * It prints one line per command it receives (idle log polls that find no log excepted) and reads
 * {@code log <user number> <type> <door>}, {@code users}, {@code logs} and {@code quit} on stdin.
 * {@code clock <seconds>} moves its clock away from this machine's. Configuration field widths
 * are not on the wire: besides those the server's code fixes (IPs, MAC, 16-byte texts) they come
 * from the server's ControllerDefVal table, read by reflection when that class is on the class
 * path, or from {@link #setFieldSizes}; a field of unknown width is refused with a NACK. The
 * fields start at that table's defaults, as a device fresh from the factory.
 */
public class ControllerDevice {
	private static final int[] SHIFT = {3, 6, 4, 5, 0, 2, 7, 1};
	private static final int[] ENROLL_STEPS = {1, 6, 2, 7, 3, 8, 10};
	private static final int ACK = 0x0098, NACK = 0x0099, ENROLL = 0x0026, MAX_REPLY = 1010;

	private final int number, model, firmware, hardware;
	private final byte[] key = new byte[8];
	private int port;
	private ServerSocket server;
	private Socket client;
	private PrintStream trace;
	private int lastReply;

	private final Map<Integer, byte[]> users = new TreeMap<>();
	private final Map<Integer, byte[]> templates = new HashMap<>();
	private final byte[][] timezones = new byte[64][32];
	private final TreeSet<Integer> holidays = new TreeSet<>();
	private final Deque<byte[]> logs = new ArrayDeque<>();
	private final Map<Integer, byte[]> config = new HashMap<>();
	private final Map<Integer, Integer> fieldSizes = new HashMap<>();
	private final Map<Long, Card> cards = new HashMap<>();
	private long clockOffset;
	private int enrollUser = -1, enrollFinger, enrollStep, logSequence;

	/** What the device holds for one mifare tag; dates are year u16, month, day, hour, minute. */
	public static final class Card {
		public int credit;
		public byte[] word, start, end;
	}

	public ControllerDevice(int port, int number, int model, int firmware, int hardware, long seed) {
		if (seed < 0 || seed > 0xFFFFFFFFL) {
			throw new IllegalArgumentException("seed must be 0..4294967295");
		}
		this.port = port;
		this.number = number & 0xFFFF;
		this.model = model;
		this.firmware = firmware;
		this.hardware = hardware;
		// seed bytes b0 b1 b2 b3 (big-endian) are used as b1 b0 b3 b2, each rotated right by SHIFT
		byte[] s = {(byte) (seed >> 16), (byte) (seed >> 24), (byte) seed, (byte) (seed >> 8)};
		for (int p = 0; p < 8; p++) {
			int v = s[p % 4] & 0xFF, n = SHIFT[p];
			key[p] = (byte) ((v >>> n) | (v << (8 - n)));
		}
		for (byte[] tz : timezones) {
			Arrays.fill(tz, (byte) 0xFF);
		}
		serverFields();
	}

	/** Binds on the loopback address; port 0 takes any free port. */
	public synchronized void start() throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		server = s;
		port = s.getLocalPort();
		daemon(() -> accept(s), "controller-" + number + "-accept");
	}

	public int getPort() {
		return port;
	}

	/** Goes offline the way a powered-off device does: the connection is reset (RST). */
	public synchronized void stop() {
		shut(true);
	}

	/** Closes the listener and the connection cleanly (FIN). */
	public synchronized void close() {
		shut(false);
	}

	/** Sets the byte width of configuration fields (id to size), over the table read at start. */
	public synchronized void setFieldSizes(Map<Integer, Integer> sizes) {
		fieldSizes.putAll(sizes);
	}

	/** Queues an access log; door 1..64 sets that door's bit, 0 none. */
	public synchronized void addLog(int userNumber, int type, int door) {
		byte[] doors = new byte[8];
		if (door >= 1 && door <= 64) {
			doors[(door - 1) / 8] |= (byte) (0x80 >> ((door - 1) % 8));
		}
		logs.addLast(log(userNumber, type, doors));
	}

	/** The user's 31-byte record as RETRIEVE_USER returns it, or null. */
	public synchronized byte[] getUser(int number) {
		byte[] r = users.get(number);
		return r == null ? null : r.clone();
	}

	/** The 32-byte record of a timezone code (all 0xFF when empty). */
	public synchronized byte[] getTimezone(int code) {
		return timezones[code].clone();
	}

	/** Holidays as "month/day", month 1-12, in date order. */
	public synchronized List<String> getHolidays() {
		List<String> l = new ArrayList<>();
		for (int h : holidays) {
			l.add((h >> 8) + "/" + (h & 0xFF));
		}
		return l;
	}

	public synchronized int getLogCount() {
		return logs.size();
	}

	/** The 498-byte template of a finger, or null. */
	public synchronized byte[] getTemplate(int user, int finger) {
		byte[] t = templates.get(fp(user, finger));
		return t == null ? null : t.clone();
	}

	/** The value bytes a field holds (its default until the server writes it), or null. */
	public synchronized byte[] getConfig(int id) {
		byte[] v = config.get(id);
		return v == null ? null : v.clone();
	}

	public synchronized long getClockOffsetSeconds() {
		return clockOffset;
	}

	/** Moves the device clock this many seconds away from this machine's. */
	public synchronized void setClockOffsetSeconds(long seconds) {
		clockOffset = seconds;
	}

	/** The state of a tag (low 32 bits of its id), or null. */
	public synchronized Card getCard(long tag) {
		return cards.get(tag & 0xFFFFFFFFL);
	}

	private void shut(boolean reset) {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			// already closed
		}
		drop(client, reset);
		client = null;
	}

	private static void drop(Socket s, boolean reset) {
		if (s == null) {
			return;
		}
		try {
			if (reset) {
				s.setSoLinger(true, 0);
			}
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void accept(ServerSocket s) {
		while (!s.isClosed()) {
			try {
				Socket c = s.accept();
				synchronized (this) {
					// the server reconnects with a fresh socket: the old one is dropped
					drop(client, true);
					client = c;
				}
				daemon(() -> read(c), "controller-" + number + "-read");
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Reassembles frames from the stream; a malformed frame is skipped silently. */
	private void read(Socket c) {
		byte[] b = new byte[65536 + 16];
		int len = 0, n;
		try {
			InputStream in = c.getInputStream();
			while ((n = in.read(b, len, b.length - len)) > 0) {
				len += n;
				int at = 0;
				while (true) {
					while (at < len && b[at] != 2) {
						at++;
					}
					if (len - at < 3) {
						break;
					}
					int size = u16(b, at + 1) + 14;
					if (len - at < size) {
						break;
					}
					byte[] f = decode(Arrays.copyOfRange(b, at, at + size));
					if (f == null) {
						at++;
						continue;
					}
					at += size;
					byte[] p = Arrays.copyOfRange(f, 11, size - 3);
					byte[] reply;
					int replyCode;
					synchronized (this) {
						reply = handle(u16(f, 9), p);
						replyCode = lastReply;
					}
					c.getOutputStream().write(reply);
					if (trace != null && !(u16(f, 9) == 0x000A && reply.length == 14)) {
						trace.println(name(u16(f, 9)) + " [" + p.length + "] " + hex(p, 12) + "-> " + name(replyCode));
					}
				}
				System.arraycopy(b, at, b, 0, len - at);
				len -= at;
			}
		} catch (IOException e) {
			// connection closed or reset
		}
	}

	/** Checks ETX and SUM, decrypts, checks XOR and destination; returns the plain frame or null. */
	byte[] decode(byte[] f) {
		int n = f.length - 14;
		if (f[0] != 2 || f[n + 13] != 3 || f[n + 12] != sum(f, n)) {
			return null;
		}
		crypt(f, n);
		int dest = u16(f, 5);
		if (f[n + 11] != xor(f, n) || (dest != number && dest != 0xFFFF)) {
			return null;
		}
		return f;
	}

	/** Builds a frame: XOR on the plain bytes, encryption of bytes 3..N+11, SUM on the encrypted. */
	byte[] encode(int code, int index, int dest, int src, byte[] p) {
		int n = p.length;
		byte[] f = new byte[n + 14];
		f[0] = 2;
		put16(f, 1, n);
		put16(f, 3, index);
		put16(f, 5, dest);
		put16(f, 7, src);
		put16(f, 9, code);
		System.arraycopy(p, 0, f, 11, n);
		f[n + 11] = xor(f, n);
		crypt(f, n);
		f[n + 12] = sum(f, n);
		f[n + 13] = 3;
		return f;
	}

	private void crypt(byte[] f, int n) {
		for (int i = 3; i < n + 12; i++) {
			f[i] ^= key[(i - 3) % 8];
		}
	}

	private static byte xor(byte[] f, int n) {
		int x = f[3];
		for (int i = 4; i < n + 11; i++) {
			x ^= f[i];
		}
		return (byte) ~x;
	}

	private static byte sum(byte[] f, int n) {
		int s = 0;
		for (int i = 1; i < n + 12; i++) {
			s += f[i];
		}
		return (byte) s;
	}

	private byte[] reply(int code, byte[] p) {
		if (p.length > MAX_REPLY) {
			return nack();
		}
		lastReply = code;
		return encode(code, 0, 0, number, p);
	}

	private byte[] ack() {
		return reply(ACK, new byte[0]);
	}

	/** A refusal: index 0, so the server hands it to the requester instead of re-sending. */
	private byte[] nack(byte... p) {
		lastReply = NACK;
		return encode(NACK, 0, 0, number, p);
	}

	private byte[] handle(int code, byte[] p) {
		switch (code) {
		case 0x0009:
			return reply(code, deviceTime());
		case 0x0008:
			if (p.length != 7) {
				return nack();
			}
			try {
				LocalDateTime t = LocalDateTime.of(2000 + (p[6] & 0xFF), p[5], p[4], p[2], p[1], p[0]);
				clockOffset = Duration.between(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS), t).getSeconds();
			} catch (RuntimeException e) {
				return nack();
			}
			return ack();
		case 0x000A:
			return reply(code, logs.isEmpty() ? new byte[0] : logs.peekFirst());
		case 0x000B:
			logs.pollFirst();
			return ack();
		case 0x000C:
			logs.clear();
			return ack();
		case 0x0002:
			if (p.length != 8) {
				return nack();
			}
			// remote open: the server fills in the user of a type 130 log
			logs.addLast(log(0, 130, p));
			return ack();
		case 0x0010: {
			if (p.length != 33) {
				return nack();
			}
			// stored as read back: slot bit 0 = template present (written 0/2 = finger, 1 = none)
			byte[] r = Arrays.copyOfRange(p, 2, 33);
			for (int i = 21; i < 31; i++) {
				r[i] ^= 1;
			}
			users.put(u16(p, 0), r);
			return ack();
		}
		case 0x0014: {
			if (p.length != 4) {
				return nack();
			}
			int first = u16(p, 0), last = u16(p, 2);
			users.keySet().removeIf(u -> u >= first && u <= last);
			templates.keySet().removeIf(k -> (k >> 8) >= first && (k >> 8) <= last);
			return ack();
		}
		case 0x0015:
			users.clear();
			templates.clear();
			return ack();
		case 0x0011: {
			if (p.length != 3) {
				return nack();
			}
			int first = u16(p, 0), count = p[2] & 0xFF;
			byte[] out = new byte[count * 31];
			Arrays.fill(out, (byte) 0xFF);
			for (int k = 0; k < count; k++) {
				byte[] r = users.get((first + k) & 0xFFFF);
				if (r != null) {
					System.arraycopy(r, 0, out, k * 31, 31);
				}
			}
			return reply(code, out);
		}
		case 0x0012: {
			if (p.length != 31 || (p[0] & 0xFF) >= timezones.length) {
				return nack();
			}
			byte[] tz = timezones[p[0] & 0xFF];
			System.arraycopy(p, 1, tz, 0, 30);
			tz[30] = tz[31] = (byte) 0xFF;
			return ack();
		}
		case 0x0017:
			if (p.length != 2) {
				return nack();
			}
			for (int c = p[0] & 0xFF; c <= (p[1] & 0xFF) && c < timezones.length; c++) {
				Arrays.fill(timezones[c], (byte) 0xFF);
			}
			return ack();
		case 0x001A: {
			if (p.length != 2) {
				return nack();
			}
			int first = p[0] & 0xFF, count = p[1] & 0xFF;
			byte[] out = new byte[count * 32];
			Arrays.fill(out, (byte) 0xFF);
			for (int k = 0; k < count && first + k < timezones.length; k++) {
				System.arraycopy(timezones[first + k], 0, out, k * 32, 32);
			}
			return reply(code, out);
		}
		case 0x0013: {
			if (p.length == 0 || p.length != 1 + 2 * (p[0] & 0xFF)) {
				return nack();
			}
			for (int i = 1; i < p.length; i += 2) {
				if (p[i] < 1 || p[i] > 12 || p[i + 1] < 1 || p[i + 1] > 31) {
					return nack();
				}
			}
			for (int i = 1; i < p.length; i += 2) {
				holidays.add(p[i] << 8 | p[i + 1]);
			}
			return ack();
		}
		case 0x001C:
			if (p.length != 2) {
				return nack();
			}
			holidays.remove((p[0] & 0xFF) << 8 | (p[1] & 0xFF));
			return ack();
		case 0x0016:
			holidays.clear();
			return ack();
		case 0x001B: {
			byte[] out = new byte[holidays.size() * 2];
			int i = 0;
			for (int h : holidays) {
				out[i++] = (byte) (h >> 8);
				out[i++] = (byte) h;
			}
			return reply(code, out);
		}
		case 0x0007: {
			if (p.length % 2 != 0) {
				return nack();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < p.length; i += 2) {
				int id = u16(p, i);
				Integer size = fieldSize(id);
				if (size == null) {
					return nack();
				}
				byte[] v = config.get(id);
				out.writeBytes(v != null ? v : new byte[size]);
			}
			return reply(code, out.toByteArray());
		}
		case 0x0006: {
			Map<Integer, byte[]> set = new HashMap<>();
			for (int i = 0; i < p.length; ) {
				Integer size = i + 2 <= p.length ? fieldSize(u16(p, i)) : null;
				if (size == null || i + 2 + size > p.length) {
					return nack();
				}
				set.put(u16(p, i), Arrays.copyOfRange(p, i + 2, i + 2 + size));
				i += 2 + size;
			}
			config.putAll(set);
			return ack();
		}
		case 0x0024:
			if (p.length != 501) {
				return nack();
			}
			templates.put(fp(u16(p, 0), p[2] & 0xFF), Arrays.copyOfRange(p, 3, 501));
			return ack();
		case 0x0020: {
			if (p.length != 3) {
				return nack();
			}
			int finger = p[2] & 0xFF;
			templates.remove(fp(u16(p, 0), finger));
			byte[] r = users.get(u16(p, 0));
			if (r != null && finger >= 1 && finger <= 10) {
				r[20 + finger] = 0;
			}
			return ack();
		}
		case ENROLL:
			if (p.length != 3) {
				return nack();
			}
			if (templates.containsKey(fp(u16(p, 0), p[2] & 0xFF))) {
				return nack((byte) 0x01);
			}
			enrollUser = u16(p, 0);
			enrollFinger = p[2] & 0xFF;
			enrollStep = 0;
			return reply(ENROLL, new byte[] {1, 30});
		case ACK: {
			// enrolment "continue": the next step, the template at the end
			if (enrollUser < 0) {
				return ack();
			}
			int step = ENROLL_STEPS[++enrollStep];
			if (step != 10) {
				return reply(ENROLL, new byte[] {(byte) step, 30});
			}
			// The template is computed from the user and finger numbers, not taken from a scanned
			// finger as on a real reader. Byte i is (user * 31 + finger * 7 + i), cut to 8 bits.
			// For user 2, finger 1, byte 1 this is 62 + 7 + 1 = 71.
			byte[] out = new byte[499];
			out[0] = 10;
			for (int i = 1; i < out.length; i++) {
				out[i] = (byte) (enrollUser * 31 + enrollFinger * 7 + i);
			}
			templates.put(fp(enrollUser, enrollFinger), Arrays.copyOfRange(out, 1, 499));
			enrollUser = -1;
			return reply(ENROLL, out);
		}
		case 0x0147:
		case 0x0145:
		case 0x0146: {
			int need = code == 0x0147 ? 13 : code == 0x0145 ? 14 : 16;
			if (p.length != need || (code == 0x0146 && (p[8] & 0xFF) > 3)) {
				return reply(code, new byte[] {5});
			}
			Card card = cards.computeIfAbsent(u32(p, 4), t -> new Card());
			if (code == 0x0147) {
				card.credit = (int) u32(p, 8);
			} else if (code == 0x0145) {
				card.word = Arrays.copyOfRange(p, 8, 13);
			} else if (p[8] % 2 == 0) {
				card.start = Arrays.copyOfRange(p, 9, 15);
			} else {
				card.end = Arrays.copyOfRange(p, 9, 15);
			}
			return reply(code, new byte[] {0});
		}
		case 0x0149: {
			if (p.length != 9) {
				return nack();
			}
			Card card = cards.get(u32(p, 4));
			byte[] out = new byte[4];
			put16(out, 0, card == null ? 0xFFFF : card.credit >> 16);
			put16(out, 2, card == null ? 0xFFFF : card.credit);
			return reply(code, out);
		}
		case 0x0148: {
			if (p.length != 10 || (p[8] & 0xFF) > 1) {
				return nack();
			}
			Card card = cards.get(u32(p, 4));
			byte[] date = card == null ? null : p[8] == 0 ? card.start : card.end;
			byte[] out = new byte[7];
			if (date != null) {
				System.arraycopy(date, 0, out, 0, 6);
			}
			out[6] = p[8];
			return reply(code, out);
		}
		default:
			return ack();
		}
	}

	/** sec, min, hour, day of week (0 = Sunday), day, month, year - 2000, firmware, hardware, model. */
	private byte[] deviceTime() {
		byte[] out = new byte[12];
		clock(out, 0);
		put16(out, 7, firmware);
		put16(out, 9, hardware);
		out[11] = (byte) model;
		return out;
	}

	private void clock(byte[] b, int at) {
		LocalDateTime d = LocalDateTime.now().plusSeconds(clockOffset);
		byte[] v = {(byte) d.getSecond(), (byte) d.getMinute(), (byte) d.getHour(),
				(byte) (d.getDayOfWeek().getValue() % 7), (byte) d.getDayOfMonth(),
				(byte) d.getMonthValue(), (byte) (d.getYear() - 2000)};
		System.arraycopy(v, 0, b, at, 7);
	}

	/**
	 * A 33-byte log record; the tag is the user's stored tag, if any. Bytes 7-9, which the server
	 * does not read, carry a sequence number: the server drops a log byte-identical to the last one
	 * as a repeat, so two equal events in one second must still differ.
	 */
	private byte[] log(int user, int type, byte[] doors) {
		byte[] r = new byte[33];
		put16(r, 1, type);
		put16(r, 3, number);
		put16(r, 5, user);
		r[7] = (byte) (++logSequence >> 16);
		put16(r, 8, logSequence);
		byte[] u = users.get(user);
		if (u != null && user != 0) {
			System.arraycopy(u, 4, r, 11, 4);
		}
		clock(r, 15);
		System.arraycopy(doors, 0, r, 23, 8);
		r[31] = (byte) model;
		return r;
	}

	/** Sizes the server's code fixes (IPs, MAC, 16-byte texts), else the field table. */
	private Integer fieldSize(int id) {
		if (id == 3 || (id >= 177 && id <= 179)) {
			return 4;
		}
		if (id == 176) {
			return 6;
		}
		if (id >= 182 && id <= 184) {
			return 16;
		}
		return fieldSizes.get(id);
	}

	/**
	 * Reads id, size and default of each field from the server's ControllerDefVal table, if
	 * present, and starts each field at its default.
	 */
	private void serverFields() {
		try {
			Class<?> c = Class.forName("com.brivonix.gigautil.util.ControllerDefVal");
			for (Object d : (List<?>) c.getMethod("getDefaults").invoke(null)) {
				String id = (String) c.getMethod("getIdField").invoke(d);
				int n = Integer.parseInt(id.substring(id.indexOf('_') + 1));
				fieldSizes.put(n, ((Number) c.getMethod("getSize").invoke(d)).intValue());
				config.put(n, value(n, fieldSize(n), (String) c.getMethod("getDefVal").invoke(d)));
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			fieldSizes.clear();
			config.clear();
		}
	}

	/**
	 * A field's bytes as the server reads them back: dotted IPs, the MAC in hex, texts padded with
	 * 0xFF, field 36 in hex, 40-103 in hundredths, the rest decimal.
	 */
	private static byte[] value(int id, int size, String text) {
		byte[] v = new byte[size];
		if (id == 3 || id == 176 || (id >= 177 && id <= 179)) {
			String[] part = text.split(id == 176 ? ":" : "\\.");
			for (int i = 0; i < size; i++) {
				v[i] = (byte) Integer.parseInt(part[i], id == 176 ? 16 : 10);
			}
		} else if (id >= 182 && id <= 184) {
			Arrays.fill(v, (byte) 0xFF);
			byte[] t = text.getBytes();
			System.arraycopy(t, 0, v, 0, Math.min(t.length, size));
		} else {
			long n = id == 36 ? Long.parseLong(text, 16) : Long.parseLong(text) * (id >= 40 && id <= 103 ? 100 : 1);
			for (int i = 0; i < size; i++) {
				v[i] = (byte) (n >> 8 * (size - 1 - i));
			}
		}
		return v;
	}

	private static int fp(int user, int finger) {
		return user << 8 | finger;
	}

	private static int u16(byte[] b, int at) {
		return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
	}

	private static long u32(byte[] b, int at) {
		return (long) u16(b, at) << 16 | u16(b, at + 2);
	}

	private static void put16(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 8);
		b[at + 1] = (byte) v;
	}

	static String hex(byte[] b, int max) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < b.length && i < max; i++) {
			s.append(String.format("%02x ", b[i] & 0xFF));
		}
		return b.length > max ? s + "... " : s.toString();
	}

	private static String name(int code) {
		switch (code) {
		case 0x0002: return "SWITCH_DOOR";
		case 0x0006: return "CONFIGURE_CONTROLLER";
		case 0x0007: return "READ_CONTROLLER_CONF";
		case 0x0008: return "CONFIGURE_DEVICE_TIME";
		case 0x0009: return "RETRIEVE_DEVICE_TIME";
		case 0x000A: return "RETRIEVE_OLDEST_LOG";
		case 0x000B: return "REMOVE_OLDEST_LOG";
		case 0x000C: return "REMOVE_ALL_LOGS";
		case 0x0010: return "INSERT_USER";
		case 0x0011: return "RETRIEVE_USER";
		case 0x0012: return "CONFIGURE_TIME_ZONE";
		case 0x0013: return "CONFIGURE_HOLIDAY";
		case 0x0014: return "REMOVE_USER";
		case 0x0015: return "REMOVE_ALL_USERS";
		case 0x0016: return "REMOVE_ALL_HOLIDAYS";
		case 0x0017: return "REMOVE_ALL_TIME_ZONES";
		case 0x001A: return "RETRIEVE_TIME_ZONE";
		case 0x001B: return "RETRIEVE_HOLIDAY";
		case 0x001C: return "REMOVE_HOLIDAY";
		case 0x001D: return "BOOT_LOADER";
		case 0x0020: return "REMOVE_FP";
		case 0x0024: return "UPLOAD_FP";
		case ENROLL: return "ENROLL";
		case ACK: return "ACK";
		case NACK: return "NACK";
		case 0x0145: return "WRITE_WORD_MIFARE";
		case 0x0146: return "WRITE_DATE_MIFARE";
		case 0x0147: return "WRITE_CREDIT_MIFARE";
		case 0x0148: return "READ_DATE_MIFARE";
		case 0x0149: return "READ_CREDIT_MIFARE";
		default: return String.format("0x%04X", code);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: ControllerDevice <port> <number> <model> <firmware> <seed> [hardware]");
			System.exit(2);
		}
		ControllerDevice d = new ControllerDevice(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				Integer.parseInt(args[2]), Integer.parseInt(args[3]), args.length > 5 ? Integer.parseInt(args[5]) : 1,
				Long.parseLong(args[4]));
		d.trace = System.out;
		d.start();
		System.out.println("controller " + d.number + " (model " + d.model + ", firmware " + d.firmware + ") on port "
				+ d.getPort() + ", " + d.fieldSizes.size() + " configuration field sizes known");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+");
			try {
				if (w[0].equals("log") && w.length == 4) {
					d.addLog(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
					System.out.println(d.getLogCount() + " log(s) queued");
				} else if (w[0].equals("users")) {
					synchronized (d) {
						d.users.forEach((n, r) -> System.out.println(n + ": " + hex(r, 31)));
						System.out.println(d.users.size() + " user(s)");
					}
				} else if (w[0].equals("logs")) {
					synchronized (d) {
						d.logs.forEach(r -> System.out.println(hex(r, 33)));
						System.out.println(d.logs.size() + " log(s)");
					}
				} else if (w[0].equals("clock") && w.length == 2) {
					d.setClockOffsetSeconds(Long.parseLong(w[1]));
					System.out.println("clock " + w[1] + " s off");
				} else if (w[0].equals("quit")) {
					d.close();
					return;
				} else if (!w[0].isEmpty()) {
					System.out.println("commands: log <user number> <type> <door> | clock <seconds> | users | logs | quit");
				}
			} catch (NumberFormatException e) {
				System.out.println("not a number: " + e.getMessage());
			}
		}
		// stdin closed (started in the background): keep serving
		Thread.sleep(Long.MAX_VALUE);
	}
}
