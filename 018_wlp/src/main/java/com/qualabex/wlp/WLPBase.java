package com.qualabex.wlp;

import com.qualabex.wlp.impl.DfwlpType;
import com.qualabex.wlp.impl.DynamicRowSet;
import com.qualabex.wlp.impl.FixedRowSet;
import com.qualabex.wlp.impl.WLPImpl;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the singleton to interact with the Netty-based wire-level protocol stack.
 */
public enum WLPBase {

  /**
   * The single constant exists only to make this a singleton. All members are static, and the
   * first use of any of them creates the shared WLPImpl.
   */
  INSTANCE;

  /** 
   * Options that can be set in newClient.
   */
  public static final String WLP_OPTION_HOST = "wlpHost";
  public static final String WLP_OPTION_PORT = "wlpPort";
  public static final String WLP_OPTION_USER = "wlpUser";
  public static final String WLP_OPTION_PASS = "wlpPass";
  public static final String WLP_OPTION_CLOSE_HANDLER = "wlpCloseHandler";
  public static final String WLP_OPTION_EXECUTOR_THREADS = "wlpExecutorThreads";
  public static final String WLP_OPTION_EXECUTOR_THREADS_TIMEOUT = "wlpExecutorThreadsTimeOut";
  /**
   * Handler options hold objects, so they arrive intact only through newClient(Map). The
   * Properties overload carries only String values.
   */
  public static final String WLP_OPTION_REQUEST_HANDLER = "wlpRequestHandler";
  public static final String WLP_OPTION_VERSION = "wlpVersion";
  public static final String WLP_OPTION_LOCALE = "wlpLocale";
  public static final String WLP_OPTION_NIO = "wlpNIO";
  public static final String WLP_OPTION_SHARECONN = "wlpShareConn";

  /** Logger base name for logging on DF.WireLevelProtocol.Java */
  public static final String WLP_LOGGER_BASE = "DF.WireLevelProtocol.Java";

  /* Singleton logger */
  private static final Logger mLogger = LoggerFactory.getLogger(WLP_LOGGER_BASE + ".Singleton");

  /* Implementation singleton - Netty-based */
  private static final WLPImpl mWLP;

  /* static initializer */
  static {
      // Static fields initialize in textual order, so mLogger already exists here. If WLPImpl
      // construction throws, class initialization fails and every later use of this class fails
      // too.
      mLogger.debug("WLPBase() Entered");
      mLogger.debug("Netty Version: {}", "3.10.6.Final-5f56a03");
      mWLP = new WLPImpl(mLogger);
      mLogger.debug("WLPBase() Exited");
  }

  /**
   * Converts a WLP on-wire type into a Java type.
   * @param cType the on-wire type value to resolve
   * @return the corresponding Java type
   * @throws IllegalArgumentException if the value does not match a Java type
   */
  public static Class<?> cTypeToClass(int cType) throws IllegalArgumentException {
    // The int is resolved to a wire type first, then that wire type to a Java class.
    return DfwlpType.onWireTypeToClass(DfwlpType.wireToType(cType));
  }
  
  /**
   * Inverse of cTypeToClass. Returns the on-wire int value for a Java class.
   */
  public static int classTypeToCType(Class<?> clazz) throws IllegalArgumentException {
      return DfwlpType.classToOnWireType(clazz).getValue();
  }

  /**
   * Returns a new client with the specified parameters. Use the
   * WLP_OPTION_ values as keys in the Map.
   *
   * @param props the list of properties for the client, using the WLP_OPTION_ values
   * @return a new Client
   * @throws ClientRequestException if the client cannot be created
   */
  public static Client newClient(Map<String, Object> props) throws ClientRequestException {
    // Every client comes from the same shared WLPImpl.
    return mWLP.newClient(props);
  }

  /**
   * Returns a new client with the specified parameters. Use the
   * WLP_OPTION_ values as keys in the Properties. Only properties with String
   * names are passed on, with their String values.
   *
   * @param props the list of properties for the client, using the WLP_OPTION_ values
   * @return a new Client
   * @throws ClientRequestException if the client cannot be created
   */
  public static Client newClient(Properties props) throws ClientRequestException {
    // internally, this is converted into a Map
    Map<String, Object> mappedProps = new HashMap<String, Object>();
    // propertyNames() also lists keys from the default property list, so defaults are copied into
    // the map.
    Enumeration<?> propNames = props.propertyNames();
    while (propNames.hasMoreElements()) {
      Object object = propNames.nextElement();
      // Non-String keys are skipped. getProperty() returns null for a non-String value, so such an
      // entry is mapped to null.
      if (object instanceof String) {
        String propName = (String)object;
        String propValue = props.getProperty(propName);
        mappedProps.put(propName, propValue);
      }
    }

    return WLPBase.newClient(mappedProps);
  }

  /**
   * Returns a new expanding RowSet based on the column types provided.
   *
   * @param columnTypes the array of column types
   * @return the new RowSet
   */
  public static RowSet newExpandingRowSet(Class<?>[] columnTypes) {
    return new DynamicRowSet(columnTypes);
  }

  /**
   * Returns a new expanding RowSet based on the column types provided.
   *
   * @param rows the starting number of rows
   * @param columnTypes the array of column types
   * @return the new RowSet
   */
  public static RowSet newExpandingRowSet(int rows, Class<?>[] columnTypes) {
    return new DynamicRowSet(rows, columnTypes);
  }

  /**
   * Returns a new RowSet with a fixed number of rows, based on the column types provided.
   *
   * @param rows the number of rows
   * @param columnTypes the array of column types
   * @return the new RowSet
   */
  public static RowSet newFixedRowSet(int rows, Class<?>[] columnTypes) {
    return new FixedRowSet(rows, columnTypes);
  }

  /**
   * Stops the singleton instance of WLP.
   */
  public static void stop() {
    // Stops the shared implementation behind every client created by newClient.
    mWLP.stop();
  }

}
