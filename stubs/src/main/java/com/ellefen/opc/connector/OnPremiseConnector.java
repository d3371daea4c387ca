// Stands in for the on-premise connector (not in the tree). On an "OPAS\nIP\n<host>\n<port>"
// notification it opens a socket to the host listener at that address, sends its header with
// X-DataDirect-OPAS-HostId and the status it is set to report, reads the reply, and, when the
// reply is 200 or 101, serves plain HTTP requests on that socket (WebSocket-framed after a 101):
// each answer is "<hostId> <request line>" followed by the request body.
package com.ellefen.opc.connector;

import com.ellefen.opc.e;
import com.ellefen.opc.f;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public class OnPremiseConnector
{
	private final String hostId;
	private final String status;
	private final boolean webSocket;
	private final String serviceName;
	/** The reply header lines received from the host listener, one per connection, for the log. */
	public final List<String> replies = new CopyOnWriteArrayList<String>();

	/**
	 * @param hostId the id sent as X-DataDirect-OPAS-HostId (device id and auth user)
	 * @param status the status code reported, "200" when the data source is reachable
	 * @param webSocket whether to ask for a WebSocket upgrade
	 * @param serviceName sent as opDasService and opDataHostService; null sends neither
	 */
	public OnPremiseConnector(String hostId, String status, boolean webSocket, String serviceName)
	{
		this.hostId = hostId;
		this.status = status;
		this.webSocket = webSocket;
		this.serviceName = serviceName;
	}

	/** A notification from the message queue. */
	public void onMessage(String topic, String message)
	{
		String[] lines = message.split("\n");
		if (lines.length < 3 || !"OPAS".equals(lines[0]) || !"IP".equals(lines[1]))
		{
			System.out.println("connector " + hostId + ": ignored message " + message.replace("\n", "|"));
			return;
		}
		String host = lines[2];
		String port = lines.length > 3 ? lines[3] : host.substring(host.lastIndexOf(':') + 1);
		if (lines.length == 3)
			host = host.substring(0, host.lastIndexOf(':'));
		try
		{
			connect(host, Integer.parseInt(port.trim()));
		}
		catch (IOException ex)
		{
			System.out.println("connector " + hostId + ": " + ex);
		}
	}

	void connect(String host, int port) throws IOException
	{
		Socket socket = new Socket(host, port);
		socket.setSoTimeout(60000);
		StringBuilder header = new StringBuilder("HTTP/1.1 ").append(status).append("200".equals(status) ? " OK" : " Unavailable")
				.append("\r\nX-DataDirect-OPAS-HostId: ").append(hostId).append("\r\n");
		if (null != serviceName)
			header.append("opDasService: ").append(serviceName).append("\r\nopDataHostService: ").append(serviceName).append("\r\n");
		String key = null;
		if (webSocket)
		{
			byte[] raw = new byte[16];
			new SecureRandom().nextBytes(raw);
			key = Base64.getEncoder().encodeToString(raw);
			header.append("Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: ").append(key).append("\r\n");
		}
		OutputStream os = socket.getOutputStream();
		os.write(header.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		os.flush();
		String reply;
		try
		{
			reply = e.b(socket);
		}
		catch (IOException ex)
		{
			replies.add("(closed) " + ex.getMessage());
			System.out.println("connector " + hostId + ": host closed without reply");
			socket.close();
			return;
		}
		replies.add(reply.trim());
		System.out.println("connector " + hostId + ": reply " + reply.trim().replace("\r\n", " | "));
		Map<String, String> map = e.dT(reply);
		String code = map.get("HTTPSTATUS");
		if ("101".equals(code) && null != key)
		{
			try
			{
				String expected = e.dT(e.l(key, 0)).get("Sec-WebSocket-Accept");
				if (!expected.equals(map.get("Sec-WebSocket-Accept")))
					throw new IOException("wrong Sec-WebSocket-Accept " + map.get("Sec-WebSocket-Accept"));
			}
			catch (java.security.NoSuchAlgorithmException ex)
			{
				throw new IOException(ex);
			}
			serve(new f(socket, true));
		}
		else if ("200".equals(code) || "101".equals(code))
			serve(socket);
		else
			socket.close();
	}

	/** Answers requests on the socket until the other side closes it. */
	void serve(Socket socket) throws IOException
	{
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream os = socket.getOutputStream();
			while (true)
			{
				String request;
				try
				{
					request = e.b(socket);
				}
				catch (IOException ex)
				{
					return;
				}
				Map<String, String> map = e.dT(request);
				byte[] body = new byte[map.containsKey("Content-Length") ? Integer.parseInt(map.get("Content-Length")) : 0];
				in.readFully(body);
				String requestLine = request.substring(0, request.indexOf("\r\n"));
				System.out.println("connector " + hostId + ": request " + requestLine);
				byte[] answer = (hostId + " " + requestLine + "\n" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + answer.length + "\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
				os.write(answer);
				os.flush();
			}
		}
		finally
		{
			socket.close();
		}
	}
}
