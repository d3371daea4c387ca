/*
 * Wraps a socket that has already been upgraded. getInputStream and getOutputStream each create
 * one stream on first use and return that same stream after. Every frame goes out through
 * writeFrame, which holds the wrapper's lock, so a pong sent from the reading side cannot
 * interleave its bytes with a data frame from a writer. The input stream reads one whole frame
 * into a buffer and hands that out before reading the next frame. The remaining Socket methods
 * forward to the wrapped socket, and closing either stream closes it.
 */
package com.ellefen.opc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;

/**
 * A Socket over an upgraded WebSocket connection. Each write goes out as one binary frame (masked
 * when mask is set, as a WebSocket client must); reads give the payload of the data frames
 * received, unmasking those that are masked. A close frame ends the stream; a ping is answered
 * with a pong.
 */
public class f extends Socket
{
	private final Socket socket;
	private final boolean mask;
	private InputStream in;
	private OutputStream out;
	/**
	 * One generator, shared by all instances, supplies a fresh mask key for each frame.
	 */
	private static final SecureRandom random = new SecureRandom();

	public f(Socket socket, boolean mask)
	{
		this.socket = socket;
		this.mask = mask;
	}

	@Override
	public synchronized InputStream getInputStream() throws IOException
	{
		// Synchronized so that concurrent callers share one stream and its frame buffer.
		if (null == in)
			in = new FrameInputStream(new DataInputStream(socket.getInputStream()));
		return in;
	}

	@Override
	public synchronized OutputStream getOutputStream() throws IOException
	{
		if (null == out)
			out = new FrameOutputStream();
		return out;
	}

	/** Writes one frame with the given opcode and payload. */
	synchronized void writeFrame(int opcode, byte[] b, int off, int len) throws IOException
	{
		OutputStream os = socket.getOutputStream();
		// 14 bytes fits the largest header: 2 bytes, an 8-byte length and a 4-byte key.
		byte[] head = new byte[14];
		int n = 0;
		// 0x80 is the final-fragment bit, so every frame is sent whole.
		head[n++] = (byte) (0x80 | opcode);
		int maskBit = mask ? 0x80 : 0;
		// A length under 126 fits in 7 bits. Up to 65535 it is the marker 126 plus two bytes, so
		// 300 gives 126, 1, 44 (256 + 44). Larger lengths use 127 plus eight bytes, whose top four
		// are zero because len is an int.
		if (len < 126)
			head[n++] = (byte) (maskBit | len);
		else if (len < 65536)
		{
			head[n++] = (byte) (maskBit | 126);
			head[n++] = (byte) (len >> 8);
			head[n++] = (byte) len;
		}
		else
		{
			head[n++] = (byte) (maskBit | 127);
			for (int i = 7; i >= 0; i--)
				head[n++] = (byte) (i < 4 ? (len >>> (8 * i)) : 0);
		}
		// The payload is copied so that masking never alters the caller's array.
		byte[] payload = new byte[len];
		System.arraycopy(b, off, payload, 0, len);
		if (mask)
		{
			// The key follows the length bytes, and byte i of the payload is XORed with key[i %
			// 4].
			byte[] key = new byte[4];
			random.nextBytes(key);
			System.arraycopy(key, 0, head, n, 4);
			n += 4;
			for (int i = 0; i < len; i++)
				payload[i] ^= key[i % 4];
		}
		// Header, payload and flush all happen under the lock, so each frame leaves in one piece.
		os.write(head, 0, n);
		os.write(payload);
		os.flush();
	}

	class FrameOutputStream extends OutputStream
	{
		@Override
		public void write(int b) throws IOException
		{
			write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			// Empty writes send nothing. Each other write is one binary frame (opcode 2), so
			// write(int) sends a one-byte frame.
			if (len > 0)
				writeFrame(0x2, b, off, len);
		}

		@Override
		public void close() throws IOException
		{
			f.this.close();
		}
	}

	class FrameInputStream extends InputStream
	{
		private final DataInputStream dis;
		/**
		 * payload holds the current frame's data and pos the next unread index. ended is set at a
		 * close frame or end of stream and is never cleared.
		 */
		private byte[] payload = new byte[0];
		private int pos;
		private boolean ended;

		FrameInputStream(DataInputStream dis)
		{
			this.dis = dis;
		}

		/** Reads frames until one carries data; false at a close frame or the end of the stream. */
		private boolean fill() throws IOException
		{
			// The loop skips frames that leave nothing to read: an answered ping, a pong or other
			// control frame, or an empty data frame.
			while (!ended && pos >= payload.length)
			{
				// End of stream counts as normal only at a frame boundary; inside a frame,
				// readUnsignedByte or readFully throws EOFException.
				int b0 = dis.read();
				if (b0 < 0)
				{
					ended = true;
					break;
				}
				int b1 = dis.readUnsignedByte();
				long len = b1 & 0x7f;
				// 126 means a 2-byte unsigned length follows and 127 an 8-byte one. Lengths above
				// Integer.MAX_VALUE are refused because the frame is read into a single array.
				if (126 == len)
					len = dis.readUnsignedShort();
				else if (127 == len)
					len = dis.readLong();
				if (len > Integer.MAX_VALUE)
					throw new IOException("WebSocket frame too long: " + len);
				byte[] key = null;
				// A set top bit in the second byte means a 4-byte key precedes the payload.
				if (0 != (b1 & 0x80))
				{
					key = new byte[4];
					dis.readFully(key);
				}
				byte[] data = new byte[(int) len];
				dis.readFully(data);
				if (null != key)
					for (int i = 0; i < data.length; i++)
						data[i] ^= key[i % 4];
				// The opcode is the low four bits. Close (8) ends the stream, and a ping (9) is
				// echoed as a pong (0xA) with the same payload. Opcodes below 8 (continuation,
				// text and binary) become readable data, and any other control frame is dropped.
				int opcode = b0 & 0x0f;
				if (0x8 == opcode)
					ended = true;
				else if (0x9 == opcode)
					writeFrame(0xA, data, 0, data.length);
				else if (opcode < 0x8)
				{
					payload = data;
					pos = 0;
				}
			}
			return pos < payload.length;
		}

		@Override
		public int read() throws IOException
		{
			// The byte is masked to 0..255 so that -1 only ever means the end.
			return fill() ? (payload[pos++] & 0xff) : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			// Returns at most the rest of the current frame, so a caller wanting len bytes must
			// loop.
			if (0 == len)
				return 0;
			if (!fill())
				return -1;
			int n = Math.min(len, payload.length - pos);
			System.arraycopy(payload, pos, b, off, n);
			pos += n;
			return n;
		}

		@Override
		public int available() throws IOException
		{
			// Counts only what is buffered from the current frame and reads nothing from the
			// socket.
			return payload.length - pos;
		}

		@Override
		public void close() throws IOException
		{
			f.this.close();
		}
	}

	@Override
	public void close() throws IOException
	{
		// Closes the wrapped socket directly; no close frame is written.
		socket.close();
	}

	/**
	 * The wrapper itself was never connected, so these report the wrapped socket's state.
	 */
	@Override
	public boolean isClosed()
	{
		return socket.isClosed();
	}

	@Override
	public boolean isConnected()
	{
		return socket.isConnected();
	}

	@Override
	public boolean isBound()
	{
		return socket.isBound();
	}

	@Override
	public boolean isInputShutdown()
	{
		return socket.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown()
	{
		return socket.isOutputShutdown();
	}

	@Override
	public void shutdownInput() throws IOException
	{
		socket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException
	{
		socket.shutdownOutput();
	}

	@Override
	public InetAddress getInetAddress()
	{
		return socket.getInetAddress();
	}

	@Override
	public InetAddress getLocalAddress()
	{
		return socket.getLocalAddress();
	}

	@Override
	public int getPort()
	{
		return socket.getPort();
	}

	@Override
	public int getLocalPort()
	{
		return socket.getLocalPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress()
	{
		return socket.getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress()
	{
		return socket.getLocalSocketAddress();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException
	{
		socket.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws SocketException
	{
		return socket.getSoTimeout();
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException
	{
		socket.setTcpNoDelay(on);
	}

	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException
	{
		socket.setSoLinger(on, linger);
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException
	{
		socket.setKeepAlive(on);
	}

	@Override
	public String toString()
	{
		return "WebSocket over " + socket;
	}
}
