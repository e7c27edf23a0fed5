/*
 * Wraps the JDK's HttpServer so a test can fix an answer per path, fall back to files under a
 * directory, and run a hook before a path is answered. serve and onRequest fill concurrent maps
 * that the server thread reads on each request, so answers can change while it runs, as the tests
 * do between calls. close stops the server, which try-with-resources does at the end of each
 * block.
 */
package com.peldeRa;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * serves fixed answers on 127.0.0.1 for one test: the port given, or any free one with 0
 */
final class TestServer implements AutoCloseable {
	private final HttpServer server;
	/**
	 * Each answer is {status code, content type, body bytes}, read by the handler at indexes 0 to
	 * 2.
	 */
	private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
	private final Map<String, Runnable> hooks = new ConcurrentHashMap<>();
	/**
	 * Directory served for paths with no fixed answer; null unless set by sampleContent.
	 */
	private File files;

	TestServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Runnable hook = hooks.get(exchange.getRequestURI().getPath());
			if (hook != null) hook.run();
			Object[] answer = answers.get(exchange.getRequestURI().getPath());
			File file = new File(files, exchange.getRequestURI().getPath());
			if (answer == null && files != null && file.isFile()) {
				answer = new Object[] {200, "application/octet-stream", Files.readAllBytes(file.toPath())};
			}
			// Unknown paths get 404 with no body. A length of -1 tells HttpServer no body follows,
			// while 0 would mean a chunked one, so empty answers also send -1.
			byte[] body = answer != null ? (byte[]) answer[2] : new byte[0];
			if (answer != null) exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
			exchange.sendResponseHeaders(answer != null ? (Integer) answer[0] : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/**
	 * the sample content, the stand-in stations of stubs/stations, on port 8080
	 */
	static TestServer sampleContent() throws IOException {
		TestServer server = new TestServer(8080);
		server.files = new File("stubs/stations");
		return server;
	}

	TestServer serve(String path, int code, String contentType, String body) {
		return serve(path, code, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	TestServer serve(String path, int code, String contentType, byte[] body) {
		answers.put(path, new Object[] {code, contentType, body});
		return this;
	}

	/**
	 * runs the task on the server's thread before it answers the path
	 */
	TestServer onRequest(String path, Runnable task) {
		hooks.put(path, task);
		return this;
	}

	String url(String path) {
		// Reads the bound port, so with port 0 the URL names the port that was actually chosen.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
