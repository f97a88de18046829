package com.on.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Brings up the app's chat server: Debian's prosody (not a stand-in) with the configuration in
 * stubs/xmpp, through the script stubs/xmpp/start. The repository root is found upwards from the
 * working directory, or given as system property on.repo.root.
 */
public final class ChatServer {

	public static final int PORT = 5222;

	private ChatServer() {
	}

	/**
	 * Starts prosody in the background unless 127.0.0.1:5222 already listens, and waits until it
	 * does.
	 */
	public static void ensureRunning() {
		// A running prosody recreates its stores lazily, but not a data folder removed by a clean build.
		new File(root(), "target/prosody/data").mkdirs();
		if (listening()) {
			return;
		}
		File script = new File(root(), "stubs/xmpp/start");
		try {
			Process p = new ProcessBuilder("bash", script.getPath(), root().getPath())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
			if (p.waitFor() != 0 || !listening()) {
				throw new IllegalStateException("the chat server did not start (" + script + ")");
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("could not run " + script, e);
		}
	}

	static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static File root() {
		String given = System.getProperty("on.repo.root");
		if (given != null) {
			return new File(given).getAbsoluteFile();
		}
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			if (new File(dir, "stubs/xmpp/start").isFile()) {
				return dir;
			}
		}
		throw new IllegalStateException("stubs/xmpp/start not found above " + new File("").getAbsolutePath());
	}
}
