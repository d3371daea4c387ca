/*
 * Wraps an int restricted to 0 to 255 so that one unsigned byte can be passed as a packet
 * parameter. Construction rejects out-of-range values, and equality, hashing and ordering all
 * depend on that value alone.
 */
package com.qualabex.wlp;

/**
 * Represents an octet, which must have values 0-255
 */
public class Octet implements Comparable<Octet> {
  
  private int mValue;
  
  public Octet(int value) {
    // Values such as 256 or -1 throw, so every instance holds a valid byte value.
    if (0 <= value && 255 >= value) {
      mValue = value;
    } else {
      throw new IllegalArgumentException("The value of an octet must be between 0 and 255.");
    }
  }
  
  public int intValue() {
    return mValue;
  }
  
  @Override
  public String toString() {
    return String.valueOf(mValue);
  }

  @Override
  public int compareTo(Octet anotherOctet) {
    int thisVal = this.mValue;
    int anotherVal = anotherOctet.intValue();
    return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Octet)
      return (this.mValue == ((Octet)obj).intValue());
    else
      return false;
  }
  
  @Override
  public int hashCode() {
    // The value itself is the hash, so equal octets always hash alike.
    return this.mValue;
  }
  
  /*
   * static constructors
   */
  public static Octet valueOf(int value) {
    // Creates a new instance on each call, with the same range check.
    return new Octet(value);
  }

}
