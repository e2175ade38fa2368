// Stand-in for one Maestro TX or RX device, not the device itself: it answers WIFIUtility's text
// commands over TCP from a small table, so that the library runs on this machine.
// Run: java stubs/MaestroDevice.java <bind address> <port> [key=value ...]
// A TX stand-in is started with inseltx0=..., an RX one without.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MaestroDevice {

	/** Binds the address and serves connections one after another on a daemon thread. */
	public static ServerSocket start(String address, int port, String... keyValues) throws IOException {
		Map<String, String> table = new ConcurrentHashMap<>();
		for (String kv : keyValues) {
			int eq = kv.indexOf('=');
			table.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(address));
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket client = server.accept()) {
					serve(client, table);
				} catch (IOException e) {
					// the connection or the server closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	// Reads commands ended by a carriage return and answers the known ones with one line.
	private static void serve(Socket client, Map<String, String> table) throws IOException {
		InputStream in = client.getInputStream();
		OutputStream out = client.getOutputStream();
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') continue;
			if (b != 0x0d) {
				command.write(b);
				continue;
			}
			String reply = answer(command.toString(StandardCharsets.UTF_8).trim(), table);
			command.reset();
			if (reply != null) {
				out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}
	}

	// "get KEY" and "set KEY VALUE" answer "KEY VALUE"; anything else gets no answer.
	private static String answer(String command, Map<String, String> table) {
		String[] parts = command.split("\\s+", 3);
		if (parts.length == 3 && parts[0].equals("set")) {
			table.put(parts[1], parts[2]);
		} else if (parts.length != 2 || !parts[0].equals("get") || !table.containsKey(parts[1])) {
			return null;
		}
		return parts[1] + " " + table.get(parts[1]);
	}

	public static void main(String[] args) throws Exception {
		String[] keyValues = java.util.Arrays.copyOfRange(args, 2, args.length);
		start(args[0], Integer.parseInt(args[1]), keyValues);
		System.out.println("Maestro stand-in listening on " + args[0] + ":" + args[1] + " " + String.join(" ", keyValues));
		Thread.currentThread().join();
	}
}
