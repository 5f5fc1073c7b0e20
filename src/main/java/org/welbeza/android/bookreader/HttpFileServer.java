/*
 * Keeps the single listener that serves the current reader's pages. start closes any running
 * listener, records the port and opens a new Listener for the reader; if the port is still bound,
 * it waits one second and retries once.
 */
package org.welbeza.android.bookreader;

import java.net.BindException;

public class HttpFileServer {
	private static HttpFileServer instance = new HttpFileServer();
	private Listener listener;
	private ThreadGroup threadGroup;
	private int listeningPort;

	public static HttpFileServer getInstance() {
		return instance;
	}

	public void start(BookReader reader, int port) {
		stop();

		listeningPort = port;

		threadGroup = new ThreadGroup(HttpFileServer.class.getName());
		try {
			listener = new Listener(threadGroup, port, reader);
			listener.start();
		} catch (Exception e) {
			if (e instanceof BindException) {
				try {
					Thread.sleep(1000);
					listener = new Listener(threadGroup, port, reader);
					listener.start();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public int getPort() {
		return listeningPort;
	}

	public void stop() {
		if (listener != null) {
			listener.close();
		}
	}
}
