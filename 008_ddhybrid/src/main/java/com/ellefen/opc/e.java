package com.ellefen.opc;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP header helpers of the on-premise connection: reading a header block, parsing it, and the
 * WebSocket upgrade reply.
 */
public class e
{
	/** Status code of the header's first line, when that line is a status line. */
	public static final String HTTPSTATUS = "HTTPSTATUS";
	static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	/**
	 * Reads the header block from the socket up to and including the empty line, one byte at a
	 * time so that nothing after it is consumed.
	 */
	public static String b(Socket socket) throws IOException
	{
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int matched = 0;
		while (matched < 4)
		{
			int c = in.read();
			if (c < 0)
				throw new EOFException("end of stream in HTTP header after " + header.size() + " bytes");
			header.write(c);
			matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (c == '\r' ? 1 : 0);
		}
		return new String(header.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Parses a header block into a map whose keys ignore case. The code of a status line
	 * ("HTTP/1.1 200 OK") goes under HTTPSTATUS; each "name: value" line under its name.
	 */
	public static Map<String, String> dT(String header)
	{
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		String[] lines = header.split("\r\n");
		String[] first = lines[0].trim().split("\\s+");
		if (first.length > 1 && first[0].startsWith("HTTP/"))
			map.put(HTTPSTATUS, first[1]);
		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				map.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
		}
		return map;
	}

	/**
	 * The 101 reply to a WebSocket upgrade with the given key, carrying the count of clients still
	 * waiting.
	 */
	public static String l(String key, int count) throws NoSuchAlgorithmException
	{
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		String accept = Base64.getEncoder().encodeToString(
				sha1.digest((key.trim() + WEBSOCKET_GUID).getBytes(StandardCharsets.US_ASCII)));
		return "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Accept: " + accept + "\r\nx-datadirect-opas-waiting-count:" + count + "\r\n\r\n";
	}
}
