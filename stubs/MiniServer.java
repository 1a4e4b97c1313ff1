/*
 * Stand-in for the mini server device, which is hardware and cannot be had here. It listens on
 * 127.0.0.1:14001 and answers each command of Tinyserver.cmd from real state: a clock kept as an
 * offset from this machine's, the message memory, and temperature readings read from a file (one
 * value a line, oldest first) at each command. What would go to the monitor or the infrared LED
 * is printed. Start: java stubs/MiniServer.java [readings-file]
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MiniServer {
	static final int SLOTS = 60;
	final ServerSocket server;
	final Path readings;
	// every line printed, for the tests to read
	final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
	Duration clockOffset = Duration.ZERO;
	boolean events, sjis;
	byte[] message = new byte[0];

	public MiniServer(int port, Path readings) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.readings = readings;
	}

	public static void main(String[] args) throws IOException {
		MiniServer device = new MiniServer(14001, args.length > 0 ? Path.of(args[0]) : null);
		System.out.println("mini server stand-in on 127.0.0.1:14001");
		device.serve();
	}

	// one connection per command: bytes up to CR, then D lines and Ok.
	public void serve() {
		while (!server.isClosed()) {
			try (Socket sock = server.accept()) {
				InputStream in = sock.getInputStream();
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				for (int c; (c = in.read()) >= 0 && c != '\r';) line.write(c);
				StringBuilder reply = new StringBuilder();
				for (String d : answer(line.toByteArray())) reply.append("D ").append(d).append("\r\n");
				reply.append("Ok.\r\n");
				sock.getOutputStream().write(reply.toString().getBytes(StandardCharsets.US_ASCII));
			} catch (IOException e) {
				if (!server.isClosed()) System.err.println(e);
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	void print(String s) {
		System.out.println(s);
		printed.add(s);
	}

	Charset charset() {
		return sjis ? Charset.forName("Shift_JIS") : StandardCharsets.ISO_8859_1;
	}

	List<String> answer(byte[] bytes) throws IOException {
		String command = new String(bytes, charset());
		print("> " + command);
		String[] w = command.trim().split(" +");
		List<String> out = new ArrayList<String>();
		List<Double> all = readAll();
		int n = all.size(), nod = Math.min(n, SLOTS);
		double[] ring = new double[SLOTS];
		for (int j = n - nod; j < n; j++) ring[j % SLOTS] = all.get(j);
		switch (w[0]) {
		case "temp":
			if (n > 0) out.add(String.format(Locale.ROOT, "%.2f", all.get(n - 1)));
			break;
		case "rtp":
			out.add(nod + " " + (n < SLOTS ? 0 : n % SLOTS));
			break;
		case "rtd":
			// all samples on one D line, in hundredths of a degree
			int count = Math.min(Integer.parseInt(w[3]), nod);
			StringBuilder d = new StringBuilder();
			for (int k = 0; k < count; k++) d.append(k > 0 ? " " : "").append(Math.round(ring[k] * 100));
			out.add(d.toString());
			break;
		case "date":
			if (w.length >= 7) {
				LocalDateTime set = LocalDateTime.of(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
						Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]),
						Integer.parseInt(w[6]));
				clockOffset = Duration.between(LocalDateTime.now(), set);
			} else {
				out.add(LocalDateTime.now().plus(clockOffset)
						.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")));
			}
			break;
		case "ev":
			events = w.length > 1 && w[1].equals("on");
			break;
		case "mb":
			sjis = w.length > 1 && w[1].equals("sjis");
			break;
		case "ma":
			message = Arrays.copyOfRange(bytes, Math.min(3, bytes.length), bytes.length);
			break;
		case "mss":
			print("monitor: " + new String(message, charset()));
			break;
		case "txir":
			print("IR " + command.substring(5));
			break;
		}
		return out;
	}

	List<Double> readAll() throws IOException {
		List<Double> all = new ArrayList<Double>();
		if (readings == null || !Files.exists(readings)) return all;
		for (String line : Files.readAllLines(readings)) {
			if (!line.isBlank()) all.add(Double.parseDouble(line.trim()));
		}
		return all;
	}
}
