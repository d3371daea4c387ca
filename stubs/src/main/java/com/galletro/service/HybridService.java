// Stands in for the hybrid data service (not in the tree) that hosts the on-premise socket
// factory: it calls initFactory, opens one factory per connection and sends HTTP requests through
// an HttpClient over it, with the message-queue and connector stand-ins on this machine.
// Start: HybridService [-port N] [-delay S] [-retries N] job...  (jobs: request, noconnector,
// error, health, websocket, destroy; default all). -port is the host listener's port (default: a
// free one), -delay and -retries are the waiters' retry delay and retry count (default 1 and 3).
package com.galletro.service;

import com.ellefen.jdbc.ddhybrid.DDHybridOpConnectionSocketFactory;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.client.methods.CloseableHttpResponse;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.client.methods.HttpGet;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.client.methods.HttpPost;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.client.methods.HttpUriRequest;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.config.Registry;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.config.RegistryBuilder;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.entity.StringEntity;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.impl.client.CloseableHttpClient;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.impl.client.HttpClients;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import com.ellefen.jdbc.ddhybrid.externals.org.apache.http.util.EntityUtils;
import com.ellefen.opc.connector.OnPremiseConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HybridService
{
	public static final String TOPIC = "opas-notifications";
	/** The auth user a connector reports, and the service's name for it. */
	public static final String EXTERNAL_USER = "ext-dbuser", INTERNAL_USER = "dbuser";

	public final MessageQueueManager manager = new MessageQueueManager();
	public final int port;

	/** Runs initFactory with a host listener on 127.0.0.1:port (0: a free port). */
	public HybridService(int port, int retryDelaySeconds, int maxRetries) throws Exception
	{
		if (0 == port)
			try (ServerSocket s = new ServerSocket(0))
			{
				port = s.getLocalPort();
			}
		this.port = port;
		// The waiting "port" and timeout slots carry the waiters' retry delay and retry count.
		DDHybridOpConnectionSocketFactory.initFactory(manager, TOPIC, "127.0.0.1\\n" + port, retryDelaySeconds, maxRetries, 50, port,
				30, false, false, "127.0.0.1,localhost", "", u -> EXTERNAL_USER.equalsIgnoreCase(u) ? INTERNAL_USER : u);
		waitForListener();
	}

	void waitForListener() throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			try (Socket s = new Socket("127.0.0.1", port))
			{
				return;
			}
			catch (IOException e)
			{
				Thread.sleep(50);
			}
		}
	}

	/** Starts a connector for a new device that reports the given status; gives its device id. */
	public String connector(String status, boolean webSocket)
	{
		String deviceId = UUID.randomUUID().toString();
		OnPremiseConnector c = new OnPremiseConnector(deviceId + EXTERNAL_USER, status, webSocket, "orders-db");
		manager.subscribe(deviceId, c::onMessage);
		return deviceId;
	}

	/** An HttpClient whose "http" sockets come from a new factory for the connector. */
	public static CloseableHttpClient client(ConnectionInfo info)
	{
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", new DDHybridOpConnectionSocketFactory(info)).build();
		return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(registry)).disableAutomaticRetries().build();
	}

	/** Sends the request through a new factory for deviceId + INTERNAL_USER; gives status and body, or the failure. */
	public static String send(String deviceId, HttpUriRequest request)
	{
		ConnectionInfo info = new ConnectionInfo("session-" + request.getURI().getPath(), deviceId + INTERNAL_USER, "4.6.1.0123");
		long start = System.currentTimeMillis();
		try (CloseableHttpClient client = client(info); CloseableHttpResponse response = client.execute(request))
		{
			return response.getStatusLine() + " | " + EntityUtils.toString(response.getEntity()).trim();
		}
		catch (Exception e)
		{
			return e.getClass().getName() + " (cause " + e.getCause() + ") after " + (System.currentTimeMillis() - start) / 1000 + " s"
					+ " | onpremise exception set=" + info.isOnpremiseExceptionSet() + ": " + info.getOnpremiseException();
		}
	}

	/** Sends raw text to the host listener and gives what comes back until it closes. */
	public String raw(String text) throws IOException
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			s.setSoTimeout(10000);
			OutputStream os = s.getOutputStream();
			os.write(text.getBytes(StandardCharsets.UTF_8));
			InputStream in = s.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static void main(String[] args) throws Exception
	{
		int port = 0, delay = 1, retries = 3;
		List<String> jobs = new ArrayList<String>();
		for (int i = 0; i < args.length; i++)
		{
			if ("-port".equals(args[i])) port = Integer.parseInt(args[++i]);
			else if ("-delay".equals(args[i])) delay = Integer.parseInt(args[++i]);
			else if ("-retries".equals(args[i])) retries = Integer.parseInt(args[++i]);
			else jobs.add(args[i]);
		}
		if (jobs.isEmpty()) jobs = Arrays.asList("request", "noconnector", "error", "health", "websocket", "destroy");
		HybridService service = new HybridService(port, delay, retries);
		System.out.println("host listener on 127.0.0.1:" + service.port);
		for (String job : jobs)
		{
			System.out.println("== " + job);
			if ("request".equals(job))
			{
				String id = service.connector("200", false);
				ExecutorService pool = Executors.newFixedThreadPool(2);
				Future<String> a = pool.submit(() -> send(id, new HttpGet("http://localhost/orders?id=7")));
				Future<String> b = pool.submit(() -> send(id, new HttpGet("http://localhost/orders?id=8")));
				System.out.println(a.get());
				System.out.println(b.get());
				pool.shutdown();
			}
			else if ("noconnector".equals(job))
				System.out.println(send(UUID.randomUUID().toString(), new HttpGet("http://localhost/orders")));
			else if ("error".equals(job))
				System.out.println(send(service.connector("503", false), new HttpGet("http://localhost/orders")));
			else if ("health".equals(job))
				System.out.println(service.raw("GET / HTTP/1.1\r\nHealthProbe: 1\r\n\r\n").trim());
			else if ("websocket".equals(job))
			{
				HttpPost post = new HttpPost("http://localhost/orders");
				post.setEntity(new StringEntity("{\"id\":9}", StandardCharsets.UTF_8));
				System.out.println(send(service.connector("200", true), post));
			}
			else if ("destroy".equals(job))
			{
				DDHybridOpConnectionSocketFactory.destroy();
				Thread.sleep(500);
				try (Socket s = new Socket("127.0.0.1", service.port))
				{
					System.out.println("listener still accepts");
				}
				catch (IOException e)
				{
					System.out.println("listener closed: " + e.getMessage());
				}
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t.getName().startsWith("pool-OPAS-"))
						System.out.println("thread " + t.getName() + " " + t.getState());
			}
			else
				System.out.println("unknown job");
		}
		DDHybridOpConnectionSocketFactory.destroy();
	}
}
