/*
 * Tests the client's frame decoder against a loopback peer that plays back prepared replies. Each
 * reply is a DfwlpResponse that DfwlpEncoder turns into a byte array, which a test may corrupt.
 * For each request frame, the peer reads the whole frame, copies its id into the next reply and
 * sends that reply one byte at a time. The client comes from WLPImpl.newClient pointed at the
 * peer's port. The peer serves one connection and exactly one reply per request, in the order
 * given.
 */
package com.qualabex.wlp.impl;

import static org.junit.Assert.*;

import com.qualabex.wlp.Client;
import com.qualabex.wlp.ClientRequestException;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.RowSet;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.AfterClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/** The client's decoder against replies written byte by byte, and against corrupt frames. */
public class DfwlpDecoderTest {

	/**
	 * Shared by every test for encoding and for making clients; stop() shuts it down once, after
	 * the last test.
	 */
	private static final WLPImpl wlp = new WLPImpl(LoggerFactory.getLogger("DecoderTest"));

	@AfterClass
	public static void stop() {
		wlp.stop();
	}

	private static byte[] frame(DfwlpResponse rsp) throws Exception {
		ChannelBuffer buffer = new DfwlpEncoder(wlp).encodeResponse(rsp);
		byte[] bytes = new byte[buffer.readableBytes()];
		buffer.readBytes(bytes);
		return bytes;
	}

	/** A peer that answers each request frame with the next reply, one byte per write. */
	private static int peer(final byte[]... replies) throws Exception {
		// Port 0 takes a free port, which is returned to the caller; the 10 s accept timeout ends
		// the thread if no client ever connects.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		Thread t = new Thread() {
			public void run() {
				try (ServerSocket s = server; Socket socket = s.accept()) {
					socket.setSoTimeout(10000);
					DataInputStream in = new DataInputStream(socket.getInputStream());
					OutputStream out = socket.getOutputStream();
					for (byte[] reply : replies) {
						byte[] header = new byte[24];
						in.readFully(header);
						// Skips the request body: its length is the big-endian int in header bytes
						// 4 to 7, so bytes 0, 0, 1, 2 mean 258 bytes.
						in.readFully(new byte[(header[4] & 0xFF) << 24 | (header[5] & 0xFF) << 16 | (header[6] & 0xFF) << 8 | (header[7] & 0xFF)]);
						// Overwrites bytes 16 to 23 of the caller's reply array in place, before
						// any byte of it is sent.
						System.arraycopy(header, 16, reply, 16, 8); // answer the request's id
						// One flushed byte per write, with a 1 ms pause, makes the client receive
						// each frame in many partial reads.
						for (byte b : reply) {
							out.write(b);
							out.flush();
							Thread.sleep(1);
						}
					}
					// Holds the connection open until the client closes, so a well-formed exchange
					// never sees the peer close first.
					while (-1 != in.read()) {
						// until the client closes
					}
				} catch (Exception e) {
					// the test sees the outcome on the client
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	private static Client login(int port) throws ClientRequestException {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("wlpHost", "127.0.0.1");
		props.put("wlpPort", port);
		props.put("wlpUser", "u");
		props.put("wlpPass", "p");
		return wlp.newClient(props);
	}

	@Test(timeout = 30000)
	public void fragmentedRepliesDecode() throws Exception {
		byte[] ok = frame(new DfwlpResponse(0));
		// Row 1 is never set, so it must decode as two nulls.
		FixedRowSet rows = new FixedRowSet(2, new DfwlpType[] { DfwlpType.STRING, DfwlpType.INT32 });
		rows.setObject(0, 0, "a");
		rows.setObject(0, 1, 1);
		DfwlpResponse rsp = new DfwlpResponse(0);
		rsp.addParameter(rows);
		rsp.addParameter(new FixedRowSet(0, new DfwlpType[] { DfwlpType.BLOB }));
		// BigDecimal equality includes the scale, so this checks that 1.50 does not come back as
		// 1.5.
		rsp.addParameter(new BigDecimal("1.50"));
		rsp.addParameter(new byte[] { 7, 8 });
		// The peer answers strictly in order, so the third reply is the one call must decode; the
		// two before it answer requests sent earlier.
		Client client = login(peer(ok, ok.clone(), frame(rsp)));
		Response response = client.call("any.Class", "method");
		assertEquals(4, response.getParameterCount());
		RowSet back = (RowSet)response.getParameter(0);
		assertArrayEquals(new Object[] { "a", 1 }, back.getRow(0));
		assertArrayEquals(new Object[] { null, null }, back.getRow(1));
		assertEquals(0, ((RowSet)response.getParameter(1)).getRowCount());
		assertEquals(new BigDecimal("1.50"), response.getParameter(2));
		assertArrayEquals(new byte[] { 7, 8 }, (byte[])response.getParameter(3));
		client.close();
	}

	@Test(timeout = 30000)
	public void corruptFramesCloseTheConversation() throws Exception {
		// offset, byte: signature, minor version, second length, packet kind, padding, return code
		// type, a value of no known type, an error message that is not a string
		DfwlpResponse withValue = new DfwlpResponse(0);
		withValue.addParameter(5);
		DfwlpResponse withError = new DfwlpResponse(0, 2, "x");
		int[][] faults = { { 1, 'X' }, { 3, 1 }, { 11, 99 }, { 12, 3 }, { 14, 1 }, { 24, DfwlpType.STRING.getValue() } };
		for (int[] fault : faults) {
			byte[] reply = frame(new DfwlpResponse(0));
			reply[fault[0]] = (byte)fault[1];
			assertClosed(reply);
		}
		byte[] reply = frame(withValue);
		// Offsets 31 and 29 hold only for these particular frames; changing their parameters moves
		// them.
		reply[31] = 0x0C;
		assertClosed(reply);
		reply = frame(withError);
		reply[29] = (byte)DfwlpType.INT32.getValue();
		assertClosed(reply);
	}

	/**
	 * A corrupt reply must make login fail with the peer-closed code; an accepted reply fails the
	 * test with its bytes, and that AssertionError is not caught here.
	 */
	private static void assertClosed(byte[] reply) throws Exception {
		try {
			login(peer(reply)).close();
			fail("accepted " + Arrays.toString(reply));
		} catch (ClientRequestException e) {
			assertEquals(ClientRequestException.WLP_EC_PEER_CLOSED, e.getErrorCode());
		}
	}
}
