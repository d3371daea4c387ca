package com.qualabex.wlp;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Represents a generic Packet in the QualaBex Wire-level Protocol.
 */
public interface Packet {
  
  /**
   * Retrieves the full class name for a static method at the
   * other end of the connection
   * @return the class name
   */
  public String getClassName();
  
  /**
   * Retrieves the static method to be called at the other end
   * of the connection
   * @return the method name
   */
  public String getMethodName();
  
  /**
   * Returns the number of parameters currently in the packet
   * @return the count of parameters
   */
  public int getParameterCount();
  
  /**
   * Returns the stored parameter
   * @param index the index of the parameter
   * @return the stored parameter
   * @throws IndexOutOfBoundsException if index is negative or
   * greater than or equal to the number of parameters
   */
  public Object getParameter(int index) throws IndexOutOfBoundsException;
  
  /**
   * Returns the class of the stored parameter
   * @param index the index of the parameter
   * @return the class of the stored parameter
   * @throws IndexOutOfBoundsException if index is negative or
   * greater than or equal to the number of parameters
   */
  public Class<?> getParameterType(int index) throws IndexOutOfBoundsException;
  
  /**
   * Append an int parameter to the packet
   * @param i the integer to append
   */
  public void addParameter(int i);
  
  /**
   * Append an Integer parameter to the packet
   * @param i the integer to append
   */
  public void addParameter(Integer i);
  
  /**
   * Append a boolean parameter to the packet
   * @param b the boolean to append
   */
  public void addParameter(boolean b);
  
  /**
   * Append a Boolean parameter to the packet
   * @param b the boolean to append
   */
  public void addParameter(Boolean b);
  
  /**
   * Append a byte[] parameter to the packet. The contents are binary data.
   * @param bytes the byte[] of binary data
   */
  public void addParameter(byte[] bytes);
  
  /**
   * Append a long parameter to the packet
   * @param l the long to append
   */
  public void addParameter(long l);
  
  /**
   * Append a Long parameter to the packet
   * @param l the long to append
   */
  public void addParameter(Long l);
  
  /**
   * Append a BigDecimal parameter to the packet.
   * @param num the decimal
   */
  public void addParameter(BigDecimal num);
  
  /**
   * Append a double parameter to the packet.
   *  @param dbl the 64 bit IEEE floating point type
   */
  public void addParameter(double dbl);
  
  /**
   * Append a Double parameter to the packet.
   * @param dbl the 64 bit IEEE floating point type
   */
  public void addParameter(Double dbl);
  
  /**
   * Append a single byte parameter
   * @param uByte the 8 bit unsigned byte
   */
  public void addOctetParameter(int uByte);
  
  /**
   * Append a single byte octet parameter
   * @param octet the 8 bit unsigned byte
   */
  public void addParameter(Octet octet);
  
  /**
   * Append a short parameter to the packet
   * @param s the short to append
   */
  public void addParameter(short s);
  
  /**
   * Append a Short parameter to the packet
   * @param s the short to append
   */
  public void addParameter(Short s);

  /**
   * Append a String parameter to the packet
   * @param str the string to append
   */
  public void addParameter(String str);
  
  /**
   * Append a java.util.Date parameter to the packet
   * @param rawDate the date
   */
  public void addParameter(Date rawDate);

  /**
   * Append a RowSet parameter to the packet.
   * @param rowSet the rowSet to append
   */
  public void addParameter(RowSet rowSet);

}
