/*
 * Runs a WLP client against a WlpServer started once on a free local port, checking login, connect
 * failures, value and row set round trips, error responses, asynchronous calls and cancelling,
 * requests sent from the server to the client, and closing. Most calls ask the server to run a JDK
 * static method such as Objects.requireNonNull, which returns its argument, so a value sent comes
 * back in the response. Methods run in name order, and job6zStopClosesEveryClient sorts after
 * job6CloseCallsCloseHandler because z follows C, so WLPBase.stop runs last.
 */
package com.qualabex.wlp;

import static org.junit.Assert.*;

import com.qualabex.wlp.impl.DfwlpClient;
import com.qualabex.wlp.impl.DfwlpRequestRendezvous;
import com.qualabex.wlpstub.WlpServer;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of the client against the stand-in server; stop() comes last as it ends WLPBase. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WlpClientTest {

  private static WlpServer server;
  private static int port;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 asks for any free port; start returns the one bound, which login and the tests use.
    server = new WlpServer(0, "scott", "tiger");
    port = server.start();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.close();
  }

  private static Client login(String password) throws ClientRequestException {
    // Host and port go in as strings in a Properties object here, while the failure tests pass a
    // Map with an Integer port, so newClient takes both forms.
    Properties props = new Properties();
    props.setProperty(WLPBase.WLP_OPTION_HOST, "127.0.0.1");
    props.setProperty(WLPBase.WLP_OPTION_PORT, String.valueOf(port));
    props.setProperty(WLPBase.WLP_OPTION_USER, "scott");
    props.setProperty(WLPBase.WLP_OPTION_PASS, password);
    return WLPBase.newClient(props);
  }

  @Test(timeout = 20000)
  public void job2LoginAndWrongPassword() throws Exception {
    Client client = login("tiger");
    assertTrue(client.isActive());
    client.close();
    try {
      login("lion");
      fail("wrong password accepted");
    } catch (ClientRequestException e) {
      assertEquals(ClientRequestException.WLP_EC_AUTHENTICATE_FAILED, e.getErrorCode());
      assertEquals("Authentication failed for user 'scott'.", e.getMessage());
    }
  }

  @Test(timeout = 20000)
  public void job2NoServerGivesClientRuntimeException() throws Exception {
    // Binding port 0 and then closing the socket yields a local port with nothing listening, so
    // the connect fails with a ConnectException, wrapped.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    closed.close();
    Map<String, Object> props = new HashMap<String, Object>();
    props.put(WLPBase.WLP_OPTION_HOST, "127.0.0.1");
    props.put(WLPBase.WLP_OPTION_PORT, closed.getLocalPort());
    try {
      WLPBase.newClient(props);
      fail("connected to nothing");
    } catch (ClientRuntimeException e) {
      assertTrue(e.getCause() instanceof ConnectException);
    }
  }

  @Test(timeout = 20000)
  public void job2UnknownHostGivesClientRuntimeException() throws Exception {
    Map<String, Object> props = new HashMap<String, Object>();
    // The .invalid top-level domain never resolves, so the lookup fails before any connect; the
    // message is the same generic one.
    props.put(WLPBase.WLP_OPTION_HOST, "no-such-host.invalid");
    props.put(WLPBase.WLP_OPTION_PORT, port);
    try {
      WLPBase.newClient(props);
      fail("connected to a host that does not resolve");
    } catch (ClientRuntimeException e) {
      assertEquals("Failed to connect to the peer.", e.getMessage());
    }
  }

  @Test(timeout = 20000)
  public void job3ValuesOfEveryTypeComeBack() throws Exception {
    Client client = login("tiger");
    // 1L << 40 is 1099511627776, too large for an int, and Octet(200) is beyond a signed byte;
    // each value's class must survive as well as its content.
    Object[] values = { new byte[] { 1, -2, 3 }, Boolean.FALSE, new Date(1234567890123L), -2.5d,
        (short)-7, 42, 1L << 40, new Octet(200), new BigDecimal("-12345.678901234567890"), "h\u00e9llo" };
    for (Object value : values) {
      Response response = client.call("java.util.Objects", "requireNonNull", value);
      assertFalse(response.getErrorMessage(), response.isError());
      assertEquals(value.getClass(), response.getParameterType(0));
      // deepEquals over one-element arrays compares the byte[] by content and every other value by
      // equals.
      assertTrue(String.valueOf(value), Arrays.deepEquals(new Object[] { value }, new Object[] { response.getParameter(0) }));
    }
    // a null goes as a typed null through a Request; Integer.getInteger(null) answers null
    Request request = client.createRequest("java.lang.Integer", "getInteger");
    // The cast picks the String overload; the response still reports Integer, the return type of
    // getInteger.
    request.addParameter((String)null);
    Response response = client.call(request);
    assertEquals(1, response.getParameterCount());
    assertNull(response.getParameter(0));
    assertEquals(Integer.class, response.getParameterType(0));
    client.close();
  }

  @Test(timeout = 20000)
  public void job3RowSetsComeBack() throws Exception {
    Client client = login("tiger");
    // Row 1, column 1 is never set, so it comes back as null.
    RowSet fixed = WLPBase.newFixedRowSet(2, new Class<?>[] { String.class, Integer.class });
    fixed.setObject(0, 0, "a");
    fixed.setObject(0, 1, 1);
    fixed.setObject(1, 0, "b");
    RowSet back = (RowSet)client.call("java.util.Objects", "requireNonNull", fixed).getParameter(0);
    assertArrayEquals(new Class<?>[] { String.class, Integer.class }, back.getColumnTypes());
    assertArrayEquals(new Object[] { "a", 1 }, back.getRow(0));
    assertArrayEquals(new Object[] { "b", null }, back.getRow(1));

    RowSet expanding = WLPBase.newExpandingRowSet(new Class<?>[] { Long.class, Boolean.class });
    // Setting row 2 on an expanding set grows it to three rows; the unset cells read as null.
    expanding.setObject(2, 1, true);
    back = (RowSet)client.call("java.util.Objects", "requireNonNull", expanding).getParameter(0);
    assertEquals(3, back.getRowCount());
    assertArrayEquals(new Object[] { null, true }, back.getRow(2));

    // With no rows, the column count of one must still survive the round trip.
    RowSet empty = WLPBase.newExpandingRowSet(new Class<?>[] { String.class });
    back = (RowSet)client.call("java.util.Objects", "requireNonNull", empty).getParameter(0);
    assertEquals(0, back.getRowCount());
    assertEquals(1, back.getColumnCount());
    client.close();
  }

  @Test(timeout = 20000)
  public void job3MethodThatThrowsGivesErrorResponse() throws Exception {
    Client client = login("tiger");
    // parseInt throws NumberFormatException, which comes back as an error response whose message
    // is the exception's toString and whose code is WLP_EC_REQUEST_FAILED.
    Response response = client.call("java.lang.Integer", "parseInt", "zz");
    assertTrue(response.isError());
    assertEquals(ClientRequestException.WLP_EC_REQUEST_FAILED, response.getErrorCode());
    assertEquals("java.lang.NumberFormatException: For input string: \"zz\"", response.getErrorMessage());
    client.close();
  }

  @Test(timeout = 20000)
  public void job4AsyncAwaitListenerAndCancel() throws Exception {
    Client client = login("tiger");
    // Long arguments pick addExact(long, long), so the answer is the Long 42.
    RequestRendezvous rendezvous = client.callAsync("java.lang.Math", "addExact", 40L, 2L);
    final AtomicReference<Object> heard = new AtomicReference<Object>();
    // The latch lets the test wait for the listener, which may run on another thread after
    // awaitUninterrupted returns.
    final java.util.concurrent.CountDownLatch notified = new java.util.concurrent.CountDownLatch(1);
    rendezvous.addListener(new RendezvousListener() {
      public void requestComplete(RequestRendezvous r) {
        try {
          heard.set(r.getResponse().getParameter(0));
        } catch (ClientRequestException e) {
          heard.set(e);
        }
        notified.countDown();
      }
    });
    assertTrue(rendezvous.awaitUninterrupted(5000));
    assertEquals(42L, rendezvous.getResponse().getParameter(0));
    // the listener runs on the client's thread once the latch is down
    assertTrue(notified.await(5, java.util.concurrent.TimeUnit.SECONDS));
    assertEquals(42L, heard.get());
    assertFalse(rendezvous.wasCancelled());

    // A 60 s sleep outlasts the 20 s test timeout, so this request can finish only by being
    // cancelled.
    RequestRendezvous sleeping = client.callAsync("java.lang.Thread", "sleep", 60000L);
    Thread.sleep(200);
    // cancel answers null on success; afterwards the rendezvous is done, marked cancelled, with no
    // response.
    assertNull(sleeping.cancel());
    assertTrue(sleeping.awaitUninterrupted(1000));
    assertTrue(sleeping.wasCancelled());
    assertNull(sleeping.getResponse());
    // a finished request is no longer known
    assertEquals(ClientRequestException.WLP_EC_UNKNOWN_REQUEST, rendezvous.cancel().getErrorCode());
    client.close();
  }

  @Test(timeout = 20000)
  public void job4RequestIdInUseIsSkipped() throws Exception {
    Client client = login("tiger");
    // The cast gives access to getResponseId, the id this request went out with.
    DfwlpRequestRendezvous sleeping = (DfwlpRequestRendezvous)client.callAsync("java.lang.Thread", "sleep", 60000L);
    // the next id to be tried is the one still in use
    Field requestId = DfwlpClient.class.getDeclaredField("mRequestId");
    requestId.setAccessible(true);
    // Reflection sets mRequestId one below the sleeping request's id.
    requestId.setLong(client, sleeping.getResponseId() - 1);
    Response response = client.call("java.lang.Math", "max", 3, 9);
    // max(3, 9) answering 9 shows the call went out under another id, and the null from cancel
    // below shows the sleeping request is still known.
    assertEquals(9, response.getParameter(0));
    assertNull(sleeping.cancel());
    client.close();
  }

  @Test(timeout = 20000)
  public void job5ServerRequestReachesHandler() throws Exception {
    Client client = login("tiger");
    // askClient makes the server send demo.Text.upper("abc") to this client; with no handler set,
    // the client answers error 2.
    Response response = client.call("com.qualabex.wlpstub.WlpServer", "askClient", "demo.Text", "upper", "abc");
    assertEquals("java.lang.IllegalStateException: The client answered with error 2: No request handler.", response.getErrorMessage());
    client.setRequestHandler(new RequestHandler() {
      public void handleRequest(Request request) {
        // Any other method gets WLP_EC_UNKNOWN_METHOD, which the server reports as error 4.
        if ("demo.Text".equals(request.getClassName()) && "upper".equals(request.getMethodName()))
          request.respond(((String)request.getParameter(0)).toUpperCase());
        else
          request.respondWithError(ClientRequestException.WLP_EC_UNKNOWN_METHOD, "No " + request.getMethodName());
      }
    });
    response = client.call("com.qualabex.wlpstub.WlpServer", "askClient", "demo.Text", "upper", "abc");
    assertEquals("ABC", response.getParameter(0));
    response = client.call("com.qualabex.wlpstub.WlpServer", "askClient", "demo.Text", "lower", "abc");
    assertEquals("java.lang.IllegalStateException: The client answered with error 4: No lower", response.getErrorMessage());
    client.close();
  }

  @Test(timeout = 20000)
  public void job6CloseCallsCloseHandler() throws Exception {
    Client client = login("tiger");
    final AtomicReference<Client> closed = new AtomicReference<Client>();
    client.setCloseHandler(new CloseNotificationHandler() {
      public void handleClose(Client c) {
        // The handler receives the same Client object that was closed.
        closed.set(c);
      }
    });
    RequestRendezvous sleeping = client.callAsync("java.lang.Thread", "sleep", 60000L);
    client.close();
    assertSame(client, closed.get());
    assertFalse(client.isActive());
    // a request still waiting is answered with "peer closed"
    assertEquals(ClientRequestException.WLP_EC_PEER_CLOSED, sleeping.getResponse().getErrorCode());
    try {
      // A call on a closed client throws IllegalStateException instead of sending.
      client.call("java.lang.Math", "max", 1, 2);
      fail("call on a closed client");
    } catch (IllegalStateException e) {
      // expected
    }
  }

  @Test(timeout = 20000)
  public void job6zStopClosesEveryClient() throws Exception {
    Client client = login("tiger");
    final AtomicReference<Client> closed = new AtomicReference<Client>();
    client.setCloseHandler(new CloseNotificationHandler() {
      public void handleClose(Client c) {
        closed.set(c);
      }
    });
    // stop closes this client and calls its close handler, so no test that logs in may run after
    // this one.
    WLPBase.stop();
    assertFalse(client.isActive());
    assertSame(client, closed.get());
  }
}
