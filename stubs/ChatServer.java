/*
 * Stand-in for the chat server that DynMsgService connects to; the real server is outside this
 * project. It speaks the app's wire format: each frame is a 4-byte little-endian length, then that
 * many bytes of UTF-8. "@PING" is a keep-alive, "@FASTCOMMANDS" is answered to the asking client
 * alone with "@FASTCOMMANDS" and the fast commands given on the command line, one after each "\n",
 * and any other frame (a chat message "<unix seconds>/<user name>: <text>") is relayed unchanged to
 * every connected client, the sender included.
 *
 * Start: java stubs/ChatServer.java <port> [fast command]...
 */

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ChatServer {
	private static final ArrayList<OutputStream> clients = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		StringBuilder fastCommands = new StringBuilder("@FASTCOMMANDS");
		for (int i = 1; i < args.length; i++) fastCommands.append('\n').append(args[i]);
		ServerSocket server =
				new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Chat server listening on " + server.getLocalSocketAddress());
		for (;;) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket, fastCommands.toString())).start();
		}
	}

	private static void serve(Socket socket, String fastCommands) {
		OutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			synchronized (clients) {
				clients.add(out);
			}
			for (;;) {
				byte[] length = new byte[4];
				in.readFully(length);
				byte[] data = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
				in.readFully(data);
				String text = new String(data, StandardCharsets.UTF_8);
				if (text.equals("@PING")) continue;
				if (text.equals("@FASTCOMMANDS")) {
					write(out, fastCommands);
					continue;
				}
				synchronized (clients) {
					for (OutputStream client : clients) write(client, text);
				}
			}
		} catch (Exception e) {
			// The client disconnected or sent a broken frame: it is dropped.
		} finally {
			synchronized (clients) {
				clients.remove(out);
			}
			try {
				socket.close();
			} catch (Exception ignored) {
			}
		}
	}

	/** Writes a whole frame, its length and bytes, in one write. */
	private static void write(OutputStream out, String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ByteBuffer frame = ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(data.length).put(data);
		synchronized (out) {
			try {
				out.write(frame.array());
			} catch (Exception ignored) {
				// A client that can't be written to is dropped by its own reading thread.
			}
		}
	}
}
