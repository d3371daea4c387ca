/*
 * Drives whole requests through one HybridService shared by the class. It is started in start and
 * ended with destroy in stop. Each test uses its own device id so that waiters never collide, and
 * send returns either the response or the exception text, which the tests compare. raw exchanges
 * bytes directly with the host port to check the listener's replies.
 */
package com.ellefen.jdbc.ddhybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.client.methods.HttpGet;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.client.methods.HttpPost;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.entity.StringEntity;
import com.ellefen.opc.connector.OnPremiseConnector;
import com.galletro.service.HybridService;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1-4 through initFactory, an HttpClient over a factory and the connector stand-in. */
public class HybridJobsTest
{
	/**
	 * Shared by every test; none may leave a waiter or handler behind.
	 */
	static HybridService service;

	@BeforeClass
	public static void start() throws Exception
	{
		service = new HybridService(0, 1, 1);
	}

	@AfterClass
	public static void stop()
	{
		DDHybridOpConnectionSocketFactory.destroy();
	}

	@Test(timeout = 20000)
	public void requestReachesConnectorAndAnswerComesBack()
	{
		// The expected answer echoes the connector's id with EXTERNAL_USER and the request line it
		// received.
		String id = service.connector("200", false);
		String answer = HybridService.send(id, new HttpGet("http://localhost/orders?id=7"));
		assertEquals("HTTP/1.1 200 OK | " + id + HybridService.EXTERNAL_USER + " GET /orders?id=7 HTTP/1.1", answer);
	}

	@Test(timeout = 20000)
	public void noConnectorEndsInSocketTimeout()
	{
		// A random device has no connector, so send fails by timeout. The at-least-2000 ms check
		// shows it waited instead of failing at once.
		long start = System.currentTimeMillis();
		String answer = HybridService.send(UUID.randomUUID().toString(), new HttpGet("http://localhost/orders"));
		assertTrue(answer, answer.contains("ConnectTimeoutException (cause java.net.SocketTimeoutException)"));
		assertTrue(answer, answer.contains("onpremise exception set=true: java.sql.SQLException: On-premise request failed with status 404: Timed out"));
		assertTrue(System.currentTimeMillis() - start >= 2000);
	}

	@Test(timeout = 20000)
	public void connectorErrorFailsWaiter()
	{
		// A connector answering 503 fails the waiter, and its message reaches the caller inside a
		// SocketException.
		String id = service.connector("503", false);
		String answer = HybridService.send(id, new HttpGet("http://localhost/orders"));
		assertTrue(answer, answer.startsWith("java.net.SocketException"));
		assertTrue(answer, answer.contains("On-Premise Connector " + id + HybridService.EXTERNAL_USER + " could not reach orders-db."));
	}

	@Test(timeout = 20000)
	public void healthProbeGets200() throws Exception
	{
		// A request carrying the HealthProbe header gets a bare 200 with no waiter involved.
		assertEquals("HTTP/1.1 200 OK\r\n\r\n", service.raw("GET /health HTTP/1.1\r\nHealthProbe: yes\r\n\r\n"));
	}

	@Test(timeout = 20000)
	public void webSocketUpgradeGets101AndDataFlowsFramed()
	{
		// true selects the WebSocket path; the POST body crosses framed and comes back after a
		// newline.
		String id = service.connector("200", true);
		HttpPost post = new HttpPost("http://localhost/orders");
		post.setEntity(new StringEntity("{\"id\":9}", "UTF-8"));
		String answer = HybridService.send(id, post);
		assertEquals("HTTP/1.1 200 OK | " + id + HybridService.EXTERNAL_USER + " POST /orders HTTP/1.1\n{\"id\":9}", answer);
	}

	@Test(timeout = 20000)
	public void noWaiterGets400() throws Exception
	{
		// A status header with an unknown host id finds no waiter, so the reply is 400 with a
		// count of 0.
		String reply = service.raw("HTTP/1.1 200 OK\r\nX-DataDirect-OPAS-HostId: " + UUID.randomUUID() + "\r\n\r\n");
		assertEquals("HTTP/1.1 400 Bad Request\r\nx-datadirect-opas-waiting-count:0\r\n\r\n", reply);
	}

	/** The count sent back is taken under the translated auth user the waiters are stored under. */
	@Test(timeout = 20000)
	public void waitingCountCountsTheOtherWaiter() throws Exception
	{
		// Two sends to one device make two waiters and two notification messages. The subscriber
		// replays them to the connector once both have arrived.
		String deviceId = UUID.randomUUID().toString();
		OnPremiseConnector connector = new OnPremiseConnector(deviceId + HybridService.EXTERNAL_USER, "200", false, null);
		CopyOnWriteArrayList<String> messages = new CopyOnWriteArrayList<String>();
		service.manager.subscribe(deviceId, (topic, message) -> {
			messages.add(message);
			// The second connection is made once the first has its reply, so one waiter is still there.
			if (2 == messages.size())
				new Thread(() -> {
					// Spinning until the first reply is in makes the two connections happen one
					// after the other, never at once.
					new Thread(() -> connector.onMessage(topic, messages.get(0))).start();
					while (connector.replies.isEmpty())
						Thread.onSpinWait();
					connector.onMessage(topic, messages.get(1));
				}).start();
		});
		ExecutorService pool = Executors.newFixedThreadPool(2);
		Future<String> a = pool.submit(() -> HybridService.send(deviceId, new HttpGet("http://localhost/a")));
		Future<String> b = pool.submit(() -> HybridService.send(deviceId, new HttpGet("http://localhost/b")));
		assertTrue(a.get(10, TimeUnit.SECONDS).startsWith("HTTP/1.1 200 OK"));
		assertTrue(b.get(10, TimeUnit.SECONDS).startsWith("HTTP/1.1 200 OK"));
		pool.shutdown();
		assertTrue(connector.replies.toString(), connector.replies.contains("HTTP/1.1 200 OK\r\nx-datadirect-opas-waiting-count:1"));
	}

	/** A cancel that lands before the first sleep (here while the failed post is logged) leaves no interrupt behind. */
	@Test(timeout = 20000)
	public void cancelBeforeTheWaitLeavesTheThreadUninterrupted()
	{
		// The log handler cancels the waiter, stored under INTERNAL_USER, while the failed post is
		// being logged, which is before send first sleeps. Thread.interrupted also clears any flag
		// left on this thread.
		String deviceId = UUID.randomUUID().toString(); // no connector: the post fails and is logged
		Logger log = Logger.getLogger("galletro.service.connection");
		Handler cancel = new Handler() {
			public void publish(LogRecord r) {
				if (r.getMessage().startsWith("EXCEPTION SENDING OP NOTIFICATION"))
					DDHybridOpWaitingConnections.removeWaitingClient(deviceId + HybridService.INTERNAL_USER).signalCancel();
			}
			public void flush() {}
			public void close() {}
		};
		// Removed in finally so that it never fires for later tests that share this logger.
		log.addHandler(cancel);
		try
		{
			String answer = HybridService.send(deviceId, new HttpGet("http://localhost/orders"));
			assertTrue(answer, answer.startsWith("java.util.concurrent.CancellationException"));
			assertFalse(Thread.interrupted());
		}
		finally
		{
			log.removeHandler(cancel);
		}
	}
}
