/*
 * Runs an accept loop on its own thread that listens on the loopback address only. Each accepted
 * socket gets a new thread in the same group, which passes the socket's streams to
 * BookReader.serve and then closes the socket. close() ends the loop by closing the server socket,
 * which makes the blocked accept throw.
 */
package org.welbeza.android.bookreader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on 127.0.0.1 and hands each one's streams to the reader, until close().
 */
public class Listener extends Thread {
	private final ServerSocket serverSocket;
	private final BookReader reader;

	public Listener(ThreadGroup group, int port, BookReader reader) throws IOException {
		super(group, "Listener:" + port);
		this.reader = reader;
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				// Reached after close(), or on any other accept failure, and either way the loop
				// stops.
				break;
			}
			new Thread(getThreadGroup(), new Runnable() {
				public void run() {
					try {
						reader.serve(socket.getInputStream(), socket.getOutputStream());
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			}).start();
		}
	}

	public void close() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
