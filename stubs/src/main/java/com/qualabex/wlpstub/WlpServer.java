/*
 * Stand-in for the WLP server that the wire-level protocol client of 018_wlp (com.qualabex.wlp)
 * connects to. It listens on 127.0.0.1 and speaks the frames that DfwlpEncoder and DfwlpDecoder
 * define: it answers the "..Connection.." requests handshake, authenticate (user and password
 * from its settings) and cancelRequest, and runs any other request as the public static method of
 * that name on that class from its own class path, answering with the result or with an error.
 * askClient sends one request of the server's own to the client and returns the client's answer.
 */
package com.qualabex.wlpstub;

import com.qualabex.wlp.Octet;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.impl.DfwlpType;
import com.qualabex.wlp.impl.FixedRowSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class WlpServer implements Closeable {

	private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<Connection>();

	private final int mPort;
	private final String mUser;
	private final String mPassword;
	private ServerSocket mServer;
	private final List<Connection> mConnections = new ArrayList<Connection>();

	public WlpServer(int port, String user, String password) {
		mPort = port;
		mUser = user;
		mPassword = password;
	}

	/** Listens on 127.0.0.1 and the port given (0 takes a free one); returns the port. */
	public int start() throws IOException {
		mServer = new ServerSocket(mPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread("wlp-stand-in-accept") {
			@Override
			public void run() {
				try {
					while (true) {
						Connection c = new Connection(mServer.accept());
						synchronized (mConnections) {
							mConnections.add(c);
						}
						c.start();
					}
				} catch (IOException e) {
					// server socket closed
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		return mServer.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		mServer.close();
		synchronized (mConnections) {
			for (Connection c : mConnections)
				c.mSocket.close();
		}
	}

	/**
	 * Runs on the server as a static method the client may call: sends the server's own request
	 * (className, methodName, value) back to the calling client and returns the value the client's
	 * request handler answered with, or throws with the client's error code and message.
	 */
	public static Object askClient(String className, String methodName, String value) throws Exception {
		Answer answer = CURRENT.get().sendRequest(className, methodName, 10000, value);
		if (0 != answer.code)
			throw new IllegalStateException("The client answered with error " + answer.code + ": " + answer.message);
		return answer.values.isEmpty() ? null : answer.values.get(0);
	}

	/** A response frame: the code, the error message, the values. */
	public static class Answer {
		public int code;
		public String message;
		public List<Object> values = new ArrayList<Object>();
	}

	/** One client connection: a reader thread, and a thread for each request it runs. */
	class Connection extends Thread {
		final Socket mSocket;
		final DataInputStream mIn;
		final DataOutputStream mOut;
		boolean mAuthenticated = false;
		final Map<Long, Thread> mRunning = new ConcurrentHashMap<Long, Thread>();
		final Map<Long, Boolean> mCancelled = new ConcurrentHashMap<Long, Boolean>();
		final Map<Long, CompletableFuture<Answer>> mPending = new ConcurrentHashMap<Long, CompletableFuture<Answer>>();
		final AtomicLong mNextId = new AtomicLong();

		Connection(Socket socket) throws IOException {
			super("wlp-stand-in-" + socket.getPort());
			setDaemon(true);
			mSocket = socket;
			mIn = new DataInputStream(socket.getInputStream());
			mOut = new DataOutputStream(socket.getOutputStream());
			System.out.println("WLP stand-in: connection from " + socket.getRemoteSocketAddress());
		}

		@Override
		public void run() {
			try {
				while (true) {
					byte[] header = new byte[24];
					mIn.readFully(header);
					DataInputStream h = new DataInputStream(new ByteArrayInputStream(header));
					int sig = h.readUnsignedShort(), major = h.readUnsignedByte(), minor = h.readUnsignedByte();
					int length = h.readInt(), lengthCheck = h.readInt(), kind = h.readUnsignedByte();
					int zero = h.readUnsignedShort() | h.readUnsignedByte();
					long id = h.readLong();
					if (0x4446 != sig || 1 != major || 0 != minor || length != lengthCheck || 0 != zero || (1 != kind && 2 != kind))
						throw new IOException("Bad frame header");
					byte[] body = new byte[length];
					mIn.readFully(body);
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
					if (1 == kind)
						request(id, readString(in), readString(in), readValues(in));
					else {
						Answer answer = new Answer();
						answer.code = readInt(in);
						if (0 != answer.code)
							answer.message = readString(in);
						else
							answer.values = readValues(in);
						CompletableFuture<Answer> f = mPending.remove(id);
						if (null != f)
							f.complete(answer);
					}
				}
			} catch (EOFException e) {
				System.out.println("WLP stand-in: connection closed by " + mSocket.getRemoteSocketAddress());
			} catch (Exception e) {
				System.out.println("WLP stand-in: connection dropped: " + e);
			} finally {
				try {
					mSocket.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}

		void request(final long id, final String className, final String methodName, final List<Object> params) throws IOException {
			// the credentials are not printed
			System.out.println("WLP stand-in: request " + id + " " + className + "." + methodName + ("authenticate".equals(methodName) ? "" : params));
			if ("..Connection..".equals(className)) {
				if ("handshake".equals(methodName)) {
					// option, value pairs: only unencrypted credentials and Unix dates are spoken
					for (int i = 0; i + 1 < params.size(); i += 2) {
						int option = ((Octet)params.get(i)).intValue();
						Object value = params.get(i + 1);
						if (0x83 == option && !"NONE".equals(value)) {
							respond(id, 2, "Encryption level '" + value + "' is not supported.", null);
							return;
						}
						if (0x81 == option && !new Octet(2).equals(value)) {
							respond(id, 2, "Date format " + value + " is not supported.", null);
							return;
						}
					}
					respond(id, 0, null, params);
				} else if ("authenticate".equals(methodName)) {
					mAuthenticated = 2 == params.size() && mUser.equals(params.get(0)) && mPassword.equals(params.get(1));
					if (mAuthenticated)
						respond(id, 0, null, new ArrayList<Object>());
					else
						respond(id, 7, "Authentication failed for user '" + params.get(0) + "'.", null);
				} else if ("cancelRequest".equals(methodName)) {
					Long cancelId = (Long)params.get(0);
					Thread running = mRunning.get(cancelId);
					if (null == running) {
						respond(id, 10, "The request to cancel was not found.", null);
					} else {
						mCancelled.put(cancelId, true);
						running.interrupt();
						respond(id, 0, null, new ArrayList<Object>());
					}
				} else
					respond(id, 4, "Unable to locate '" + methodName + "'.", null);
				return;
			}
			if (!mAuthenticated) {
				respond(id, 7, "Not authenticated.", null);
				return;
			}
			Thread worker = new Thread("wlp-stand-in-request-" + id) {
				@Override
				public void run() {
					CURRENT.set(Connection.this);
					try {
						invoke(id, className, methodName, params);
					} catch (IOException e) {
						System.out.println("WLP stand-in: response " + id + " not sent: " + e);
					} finally {
						mRunning.remove(id);
						mCancelled.remove(id);
					}
				}
			};
			worker.setDaemon(true);
			mRunning.put(id, worker);
			worker.start();
		}

		void invoke(long id, String className, String methodName, List<Object> params) throws IOException {
			Class<?> clazz;
			try {
				clazz = Class.forName(className);
			} catch (ClassNotFoundException e) {
				respond(id, 3, "Unknown class '" + className + "'.", null);
				return;
			}
			Method method = null;
			boolean named = false;
			for (Method m : clazz.getMethods()) {
				if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers())) {
					named = true;
					if (fits(m.getParameterTypes(), params))
						method = m;
				}
			}
			if (!named) {
				respond(id, 4, "Unknown method '" + methodName + "' of class '" + className + "'.", null);
				return;
			}
			if (null == method) {
				respond(id, 5, "No method '" + methodName + "' of class '" + className + "' takes " + params + ".", null);
				return;
			}
			Object result;
			try {
				result = method.invoke(null, params.toArray());
			} catch (InvocationTargetException e) {
				if (null == mCancelled.get(id))
					respond(id, 2, e.getCause().toString(), null);
				return;
			} catch (IllegalAccessException e) {
				respond(id, 2, e.toString(), null);
				return;
			}
			if (null != mCancelled.get(id))
				return;
			List<Object> values = new ArrayList<Object>();
			if (void.class != method.getReturnType()) {
				if (null == result) {
					values.add(DfwlpType.classToOnWireType(boxed(method.getReturnType())));
				} else {
					try {
						DfwlpType.objectToOnWireType(result);
					} catch (IllegalArgumentException e) {
						respond(id, 8, e.getMessage(), null);
						return;
					}
					values.add(result);
				}
			}
			respond(id, 0, null, values);
		}

		/** Sends a request of the server's own to the client and waits for its response. */
		Answer sendRequest(String className, String methodName, long timeoutMillis, Object... params) throws Exception {
			long id = mNextId.incrementAndGet();
			CompletableFuture<Answer> f = new CompletableFuture<Answer>();
			mPending.put(id, f);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			writeValue(out, className, DfwlpType.STRING);
			writeValue(out, methodName, DfwlpType.STRING);
			writeValues(out, java.util.Arrays.asList(params));
			send(1, id, buffer.toByteArray());
			try {
				return f.get(timeoutMillis, TimeUnit.MILLISECONDS);
			} finally {
				mPending.remove(id);
			}
		}

		/** values: the result values; a DfwlpType in it stands for a null of that type. */
		void respond(long id, int code, String message, List<Object> values) throws IOException {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeByte(DfwlpType.INT32.getValue());
			out.writeInt(code);
			if (0 != code)
				writeValue(out, message, DfwlpType.STRING);
			else
				writeValues(out, values);
			System.out.println("WLP stand-in: response " + id + (0 != code ? " error " + code + " " + message : " " + values));
			send(2, id, buffer.toByteArray());
		}

		void send(int kind, long id, byte[] body) throws IOException {
			synchronized (mOut) {
				mOut.writeShort(0x4446);
				mOut.writeByte(1);
				mOut.writeByte(0);
				mOut.writeInt(body.length);
				mOut.writeInt(body.length);
				mOut.writeByte(kind);
				mOut.writeByte(0);
				mOut.writeShort(0);
				mOut.writeLong(id);
				mOut.write(body);
				mOut.flush();
			}
		}
	}

	static boolean fits(Class<?>[] types, List<Object> params) {
		if (types.length != params.size())
			return false;
		for (int i = 0; i < types.length; i++) {
			Object p = params.get(i);
			if (null == p ? types[i].isPrimitive() : !boxed(types[i]).isInstance(p))
				return false;
		}
		return true;
	}

	static Class<?> boxed(Class<?> c) {
		if (!c.isPrimitive())
			return c;
		if (int.class == c) return Integer.class;
		if (long.class == c) return Long.class;
		if (short.class == c) return Short.class;
		if (boolean.class == c) return Boolean.class;
		if (double.class == c) return Double.class;
		if (byte.class == c) return Byte.class;
		if (float.class == c) return Float.class;
		return Character.class;
	}

	/* The frame's values, read and written here independently of the client's codec. */

	static int readInt(DataInputStream in) throws IOException {
		int type = in.readUnsignedByte();
		if (DfwlpType.OCTET.getValue() == type)
			return in.readUnsignedByte();
		if (DfwlpType.INT16.getValue() == type)
			return in.readShort();
		if (DfwlpType.INT32.getValue() == type)
			return in.readInt();
		throw new IOException("Expected an integer, found 0x" + Integer.toHexString(type));
	}

	static String readString(DataInputStream in) throws IOException {
		return (String)readValue(in);
	}

	static List<Object> readValues(DataInputStream in) throws IOException {
		int count = readInt(in);
		List<Object> values = new ArrayList<Object>(count);
		for (int i = 0; i < count; i++)
			values.add(readValue(in));
		return values;
	}

	static Object readValue(DataInputStream in) throws IOException {
		int type = in.readUnsignedByte();
		if (0 != (type & DfwlpType.NULL.getValue()))
			return null;
		switch (DfwlpType.wireToType(type)) {
		case BLOB:		byte[] blob = new byte[readInt(in)]; in.readFully(blob); return blob;
		case BOOLEAN:	return 0 != in.readByte();
		case DATE:		return new Date(in.readLong());
		case DOUBLE:	return Double.longBitsToDouble(in.readLong());
		case INT16:		return in.readShort();
		case INT32:		return in.readInt();
		case INT64:		return in.readLong();
		case OCTET:		return new Octet(in.readUnsignedByte());
		case REAL:		return new BigDecimal((String)readValue(in));
		case STRING:
			byte[] text = new byte[readInt(in)];
			in.readFully(text);
			return new String(text, 0, text.length - 1, StandardCharsets.UTF_8);
		default:
			readInt(in); // byte length of the row set
			int rows = readInt(in);
			byte[] columns = (byte[])readValue(in);
			DfwlpType[] types = new DfwlpType[columns.length];
			for (int i = 0; i < columns.length; i++)
				types[i] = DfwlpType.wireToType(columns[i]);
			RowSet rowSet = new FixedRowSet(rows, types);
			for (int r = 0; r < rows; r++)
				for (int c = 0; c < columns.length; c++)
					rowSet.setObject(r, c, readValue(in));
			return rowSet;
		}
	}

	static void writeValues(DataOutputStream out, List<Object> values) throws IOException {
		writeLength(out, values.size());
		for (Object value : values) {
			if (value instanceof DfwlpType)
				writeValue(out, null, (DfwlpType)value);
			else
				writeValue(out, value, null == value ? DfwlpType.STRING : DfwlpType.objectToOnWireType(value));
		}
	}

	static void writeLength(DataOutputStream out, int length) throws IOException {
		if (255 < length) {
			out.writeByte(DfwlpType.INT32.getValue());
			out.writeInt(length);
		} else {
			out.writeByte(DfwlpType.OCTET.getValue());
			out.writeByte(length);
		}
	}

	static void writeValue(DataOutputStream out, Object value, DfwlpType type) throws IOException {
		if (null == value) {
			out.writeByte(type.getValue() | DfwlpType.NULL.getValue());
			return;
		}
		out.writeByte(type.getValue());
		switch (type) {
		case BLOB:		writeLength(out, ((byte[])value).length); out.write((byte[])value); break;
		case BOOLEAN:	out.writeByte((Boolean)value ? 1 : 0); break;
		case DATE:		out.writeLong(((Date)value).getTime()); break;
		case DOUBLE:	out.writeLong(Double.doubleToLongBits((Double)value)); break;
		case INT16:		out.writeShort((Short)value); break;
		case INT32:		out.writeInt((Integer)value); break;
		case INT64:		out.writeLong((Long)value); break;
		case OCTET:		out.writeByte(((Octet)value).intValue()); break;
		case REAL:		writeValue(out, value.toString(), DfwlpType.STRING); break;
		case STRING:
			byte[] text = ((String)value).getBytes(StandardCharsets.UTF_8);
			writeLength(out, text.length + 1);
			out.write(text);
			out.writeByte(0);
			break;
		default:
			RowSet rowSet = (RowSet)value;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream rs = new DataOutputStream(buffer);
			writeLength(rs, rowSet.getRowCount());
			Class<?>[] classes = rowSet.getColumnTypes();
			DfwlpType[] types = new DfwlpType[classes.length];
			byte[] columns = new byte[classes.length];
			for (int i = 0; i < classes.length; i++) {
				types[i] = DfwlpType.classToOnWireType(classes[i]);
				columns[i] = (byte)types[i].getValue();
			}
			writeValue(rs, columns, DfwlpType.BLOB);
			for (int r = 0; r < rowSet.getRowCount(); r++)
				for (int c = 0; c < classes.length; c++)
					writeValue(rs, rowSet.getObject(r, c), types[c]);
			out.writeByte(DfwlpType.INT32.getValue());
			out.writeInt(buffer.size());
			buffer.writeTo(out);
		}
	}

	/**
	 * Settings: a properties file (-settings FILE, keys port, user, password) and/or the arguments
	 * -port N -user NAME -password PASS; the port defaults to 21037, the client's default.
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("-settings".equals(args[i])) {
				try (InputStream in = new FileInputStream(args[i + 1])) {
					settings.load(in);
				}
			} else
				settings.setProperty(args[i].substring(1), args[i + 1]);
		}
		if (null == settings.getProperty("user") || null == settings.getProperty("password")) {
			System.out.println("Usage: java " + WlpServer.class.getName() + " [-settings file] [-port N] -user NAME -password PASS");
			return;
		}
		WlpServer server = new WlpServer(Integer.parseInt(settings.getProperty("port", "21037")),
				settings.getProperty("user"), settings.getProperty("password"));
		System.out.println("WLP stand-in listening on 127.0.0.1:" + server.start());
		Thread.currentThread().join();
	}
}
