// Stand-in for the remediation service that RemediationNode POSTs its JSON document to, which
// can't be had here.
package com.ralnoro.mdm.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Listens on 127.0.0.1 at the given port (0: a free one), takes requests on any path, checks Basic
 * authentication against the given user and password (401 when it does not match), answers 200
 * and keeps each body it received: in memory, on standard output and, with a directory, as
 * body-N.json there.
 *
 * Usage: RemediationServer &lt;port&gt; &lt;user&gt; &lt;password&gt; [&lt;directory&gt;]
 */
public class RemediationServer {
	private final HttpServer mServer;
	private final String mExpected;
	private final File mDir;
	private final List<String> mBodies = Collections.synchronizedList(new ArrayList<String>());

	public RemediationServer(int port, String user, String password, File dir) throws IOException {
		mExpected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		mDir = dir;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String text = new String(body, StandardCharsets.UTF_8);
		int code;
		if (!mExpected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			code = 401;
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"remediation\"");
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + ": 401, bad or no credentials");
		} else {
			code = 200;
			mBodies.add(text);
			if (null != mDir) {
				Files.write(new File(mDir, "body-" + mBodies.size() + ".json").toPath(), body);
			}
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + ": 200, body " + mBodies.size() + ":");
			System.out.println(text);
		}
		byte[] reply = (200 == code ? "OK" : "Unauthorized").getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The bodies of the authenticated requests, in order of arrival. */
	public List<String> getBodies() {
		return new ArrayList<String>(mBodies);
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: RemediationServer <port> <user> <password> [<directory>]");
			System.exit(2);
		}
		RemediationServer server = new RemediationServer(Integer.parseInt(args[0]), args[1], args[2],
			args.length > 3 ? new File(args[3]) : null);
		System.out.println("remediation stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
	}
}
