package cn.soltetro.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A server on 127.0.0.1 for the tests' stations: each request head goes to the test's responder. */
class LoopbackServer implements AutoCloseable {
	interface Responder {
		/** Answers one request; returning true keeps the connection for the next request. */
		boolean respond(String head, OutputStream out) throws IOException;
	}

	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final ServerSocket server;
	private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());

	LoopbackServer(Responder responder) throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			// accept throws once close has closed the server socket, and returning then ends this
			// thread.
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					sockets.add(socket);
					new Thread(() -> serve(socket, responder)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		// A daemon thread, so a server left open does not keep the JVM running.
		accept.setDaemon(true);
		accept.start();
	}

	private void serve(Socket socket, Responder responder) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			// An empty head means the client closed the connection between requests.
			for (String head = readHead(in); !head.isEmpty(); head = readHead(in)) {
				// Recorded before answering, so the head is listed even if writing the response
				// fails.
				requests.add(head);
				if (!responder.respond(head, out)) {
					break;
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/**
	 * Reads one byte at a time up to the blank line, so nothing past the head is consumed; at end
	 * of stream it returns what it has, which may be empty.
	 */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			head.write(b);
			String text = head.toString("ISO-8859-1");
			if (text.endsWith("\r\n\r\n")) {
				return text;
			}
		}
		return head.toString("ISO-8859-1");
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	/** The first line of each request, such as "GET /live HTTP/1.1". */
	List<String> requestLines() {
		List<String> lines = new ArrayList<String>();
		// Iterating a synchronized list needs its lock, as the connection threads may add to it
		// meanwhile.
		synchronized (requests) {
			for (String head : requests) {
				lines.add(head.split("\r\n", 2)[0]);
			}
		}
		return lines;
	}

	@Override
	public void close() throws IOException {
		server.close();
		synchronized (sockets) {
			// Closing each accepted socket makes a serve thread blocked on it throw IOException
			// and end.
			for (Socket s : sockets) {
				s.close();
			}
		}
	}
}
