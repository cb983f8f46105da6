package com.example.dynmsgandroid;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** The chat server's end of the app's connection, for tests: frames on a loopback socket. */
class Peer implements Closeable {
	final ServerSocket server;
	Socket socket;

	/** Listens on the given port, or on a free one for 0. */
	Peer(int port) throws IOException {
		// Port 0 picks a free port. The socket listens on loopback only and queues at most one
		// connection.
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		// The 10 s timeouts make a missing connection or frame fail the test instead of hanging
		// it.
		server.setSoTimeout(10000);
	}

	void accept() throws IOException {
		socket = server.accept();
		socket.setSoTimeout(10000);
	}

	String read() throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// readInt reads big-endian, and reverseBytes turns that into the little-endian length used
		// on the wire.
		byte[] data = new byte[Integer.reverseBytes(in.readInt())];
		in.readFully(data);
		return new String(data, StandardCharsets.UTF_8);
	}

	void send(String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		socket.getOutputStream().write(ByteBuffer.allocate(4 + data.length)
				.order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).put(data).array());
	}

	@Override
	public void close() throws IOException {
		if (socket != null) socket.close();
		server.close();
	}
}
