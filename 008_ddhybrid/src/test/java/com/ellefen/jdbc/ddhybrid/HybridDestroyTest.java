/*
 * Checks that DDHybridOpConnectionSocketFactory.destroy ends a pending send with a
 * CancellationException, stops every "pool-OPAS-" thread and closes the host listener's port. It
 * then checks that a fresh HybridService serves a connector normally. The @After destroy keeps
 * listeners and threads from carrying into other tests.
 */
package com.ellefen.jdbc.ddhybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.client.methods.HttpGet;
import com.ellefen.opc.connector.OnPremiseConnector;
import com.galletro.service.HybridService;

import java.io.IOException;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** Job 5, and a waiter cancelled by destroy is not handed a connector after a new initFactory. */
public class HybridDestroyTest
{
	@After
	public void stop()
	{
		DDHybridOpConnectionSocketFactory.destroy();
	}

	/**
	 * Scans every live thread for the name prefix.
	 */
	static boolean opasThreadsAlive()
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("pool-OPAS-") && t.isAlive())
				return true;
		return false;
	}

	@Test(timeout = 30000)
	public void destroyStopsListenerCleanupAndWaiters() throws Exception
	{
		HybridService service = new HybridService(0, 5, 5);
		String deviceId = UUID.randomUUID().toString();
		ExecutorService pool = Executors.newSingleThreadExecutor();
		// With no connector subscribed, send blocks as a waiter. The one-second sleep gives it
		// time to register before destroy.
		Future<String> waiting = pool.submit(() -> HybridService.send(deviceId, new HttpGet("http://localhost/x")));
		Thread.sleep(1000);
		DDHybridOpConnectionSocketFactory.destroy();
		assertTrue(waiting.get(5, TimeUnit.SECONDS).startsWith("java.util.concurrent.CancellationException"));
		// Threads end asynchronously, so this polls for up to 50 × 100 ms = 5 s before asserting.
		for (int i = 0; i < 50 && opasThreadsAlive(); i++)
			Thread.sleep(100);
		assertFalse("pool-OPAS- threads still alive", opasThreadsAlive());
		// A refused connection shows the listener's server socket was closed.
		try (Socket s = new Socket("127.0.0.1", service.port))
		{
			fail("host listener still accepts");
		}
		catch (IOException expected)
		{
		}

		// A new start: the connector's one connection goes to the live waiter.
		service = new HybridService(0, 5, 5);
		// The connector is subscribed before send. A quick answer and exactly one reply show that
		// the cancelled waiter from the first service took no connection.
		OnPremiseConnector connector = new OnPremiseConnector(deviceId + HybridService.EXTERNAL_USER, "200", false, null);
		service.manager.subscribe(deviceId, connector::onMessage);
		long start = System.currentTimeMillis();
		String answer = HybridService.send(deviceId, new HttpGet("http://localhost/y"));
		assertEquals("HTTP/1.1 200 OK | " + deviceId + HybridService.EXTERNAL_USER + " GET /y HTTP/1.1", answer);
		assertTrue(System.currentTimeMillis() - start < 3000);
		assertEquals(1, connector.replies.size());
		pool.shutdown();
	}
}
