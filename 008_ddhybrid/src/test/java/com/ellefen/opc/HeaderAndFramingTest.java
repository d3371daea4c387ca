/*
 * Exercises e's header helpers and f's framing over real loopback socket pairs: a listening
 * socket, a client connected to it and the accepted server end.
 */
package com.ellefen.opc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class HeaderAndFramingTest
{
	@Test(timeout = 10000)
	public void headerIsReadUpToBlankLineAndParsed() throws Exception
	{
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
				Socket client = new Socket("127.0.0.1", ss.getLocalPort());
				Socket server = ss.accept())
		{
			// The input has padded values, a line without a colon and trailing body bytes. b must
			// stop after the blank line, leaving 'B' unread. dT trims the value, looks it up
			// regardless of case and skips "bad line", giving 2 entries. A request line such as
			// "GET /" yields no HTTPSTATUS because its first token does not start with "HTTP/".
			client.getOutputStream().write("HTTP/1.1 503 Down\r\nx-datadirect-opas-hostid:  abc \r\nbad line\r\n\r\nBODY".getBytes(StandardCharsets.UTF_8));
			String header = e.b(server);
			assertEquals("HTTP/1.1 503 Down\r\nx-datadirect-opas-hostid:  abc \r\nbad line\r\n\r\n", header);
			assertEquals('B', server.getInputStream().read());
			Map<String, String> map = e.dT(header);
			assertEquals("503", map.get("HTTPSTATUS"));
			assertEquals("abc", map.get("X-DataDirect-OPAS-HostId"));
			assertEquals(2, map.size());
			assertNull(e.dT("GET / HTTP/1.1\r\nHealthProbe: 1\r\n\r\n").get("HTTPSTATUS"));
		}
	}

	@Test
	public void webSocketReplyCarriesAcceptKeyAndCount() throws Exception
	{
		// The sample handshake of RFC 6455.
		assertEquals("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\nx-datadirect-opas-waiting-count:3\r\n\r\n",
				e.l("dGhlIHNhbXBsZSBub25jZQ==", 3));
	}

	@Test(timeout = 10000)
	public void framesCrossBothWaysWithAndWithoutMask() throws Exception
	{
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
				Socket rawClient = new Socket("127.0.0.1", ss.getLocalPort());
				Socket rawServer = ss.accept())
		{
			f client = new f(rawClient, true);
			f server = new f(rawServer, false);
			// 70000 bytes exceeds 65535, so the 8-byte length form is used, from a masking client
			// to a non-masking server. readFully loops because each read gives at most the rest of
			// one frame.
			byte[] big = new byte[70000];
			for (int i = 0; i < big.length; i++)
				big[i] = (byte) i;
			client.getOutputStream().write(big);
			byte[] got = new byte[big.length];
			new DataInputStream(server.getInputStream()).readFully(got);
			assertArrayEquals(big, got);
			// Unmasked, 16-bit length, as the server sends it.
			byte[] head = new byte[4];
			// 0x82 is final plus binary, and 126, 1, 44 encode 300 unmasked. The skip then moves
			// past the payload.
			server.getOutputStream().write(new byte[300], 0, 300);
			new DataInputStream(rawClient.getInputStream()).readFully(head);
			assertArrayEquals(new byte[] {(byte) 0x82, 126, 1, 44}, head);
			rawClient.getInputStream().skip(300);
			// A ping is answered with a pong; a close frame ends the stream.
			OutputStream raw = rawClient.getOutputStream();
			// A ping of length 1 carrying 7, then an empty close. read answers the ping and
			// returns -1 at the close. The pong comes back unmasked because the server side has
			// mask false.
			raw.write(new byte[] {(byte) 0x89, 1, 7, (byte) 0x88, 0});
			assertEquals(-1, server.getInputStream().read());
			byte[] pong = new byte[3];
			new DataInputStream(rawClient.getInputStream()).readFully(pong);
			assertArrayEquals(new byte[] {(byte) 0x8A, 1, 7}, pong);
		}
	}
}
