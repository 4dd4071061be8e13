/*
 * Holds one keyed field whose value is a byte, int, short or raw byte array, tagged by a type code
 * and a value length. Strings are stored as raw UTF-8 bytes, with the platform charset as a
 * fallback, so getString decodes them again on read. When the type matches, the typed getters
 * return the stored object; for raw bytes they parse the leading bytes big-endian through
 * DataInputStream. toBytes writes only the value, big-endian, without the key or the length.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

public class cf
{
  /**
   * Identifier of the field; it is kept apart from the value and is not written by toBytes.
   */
  private short key;
  // 1 raw bytes, 2 byte, 3 int, 4 short, 5 long, 7 string
  private byte type;
  /**
   * Number of value bytes: 1, 4 or 2 for the typed constructors, or the array length for raw
   * bytes.
   */
  private int length;
  private Object value;

  static {
    MultiME.classLoaded("cf");
  }
  
  public cf(short key, byte byteValue) {
    this.key = key;
    this.type = 2;
    this.length = 1;
    this.value = new Byte(byteValue);
  }
  
  public cf(short key, int intValue) {
    this.key = key;
    this.type = 3;
    this.length = 4;
    this.value = new Integer(intValue);
  }
  
  public cf(short key, short shortValue) {
    this.key = key;
    this.type = 4;
    this.length = 2;
    this.value = new Short(shortValue);
  }
  
  public cf(short key, String text) {
    this.key = key;
    try {
      // The return skips the fallback; only if UTF-8 encoding throws is the default charset used
      // instead.
      setBytes(text.getBytes("UTF-8")); return;
    } catch (Exception exception) {
      setBytes(text.getBytes());
      return;
    } 
  }
  public cf(short key, byte[] bytes) {
    this.key = key;
    setBytes(bytes);
  }
  
  public short getKey() {
    return this.key;
  }
  
  public int getLength() {
    return this.length;
  }
  
  /**
   * Value length plus a fixed six bytes; for an int field that is 4 + 6 = 10.
   */
  public int getEncodedSize() {
    return getLength() + 6;
  }
  
  public Byte getByte() {
    if (this.type == 2)
      return (Byte)this.value; 
    if (this.type == 1) {
      byte[] bytes = (byte[])this.value;
      return new Byte(bytes[0]);
    } 
    
    return null;
  }

  public Integer getInt() {
    if (this.type == 3)
      return (Integer)this.value; 
    if (this.type == 1) {
      // Reads the first four bytes big-endian. An array shorter than four makes readInt throw
      // EOFException, which yields null. Example: bytes 00 00 01 02 give 258.
      try {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream((byte[])this.value));
        
        return new Integer(dataInputStream.readInt());
      } catch (IOException exception) {
        
        return null;
      }
    }
    
    // Any other type, such as a short or byte field, gives null rather than a widened value.
    return null;
  }

  public Long getLong() {
    if (this.type == 5)
      return (Long)this.value; 
    if (this.type == 1) {
      try {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream((byte[])this.value));
        
        return new Long(dataInputStream.readLong());
      } catch (IOException exception) {
        
        return null;
      }
    }
    
    return null;
  }

  public Short getShort() {
    if (this.type == 4)
      return (Short)this.value; 
    if (this.type == 1) {
      try {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream((byte[])this.value));
        
        return new Short(dataInputStream.readShort());
      } catch (IOException exception) {
        
        return null;
      }
    }
    
    return null;
  }
  
  public String getString() {
    if (this.type == 7)
      return (String)this.value; 
    if (this.type == 1) {
      
      try {
        return new String((byte[])this.value, "UTF-8");
      } catch (Exception exception) {
        return new String((byte[])this.value);
      } 
    }
    
    return null;
  }
  
  public byte[] toBytes() {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(this.length);
    
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream); 
    try {
      byte[] bytes;
      // Type codes not handled here leave the stream empty, so the result is a zero-length array.
      switch (this.type) {
        
        case 1:
          bytes = (byte[])this.value;
          dataOutputStream
            .write(bytes, 0, bytes.length);
          break;
        
        case 2:
          dataOutputStream
            .writeByte(getByte().byteValue());
          break;
        
        case 3:
          // Example: the int 258 is written as the four bytes 00 00 01 02.
          dataOutputStream
            .writeInt(getInt().intValue());
          break;
        
        case 4:
          dataOutputStream
            .writeShort(getShort().shortValue());
          break;
        
        case 5:
          dataOutputStream
            .writeLong(getLong().longValue());
          break;
        
        case 7:
          bytes = getString().getBytes("UTF-8");
          dataOutputStream
            .write(bytes, 0, bytes.length);
          break;
      } 
    
    } catch (IOException exception) {
      
      return null;
    } 
    
    byte[] result = byteArrayOutputStream.toByteArray();
    return result;
  }
  
  public void setBytes(byte[] bytes) {
    this.type = 1;
    // Copies the array, so later changes to the caller's array do not alter this field.
    byte[] copy = new byte[bytes.length];
    System.arraycopy(bytes, 0, copy, 0, bytes.length);
    this.length = copy.length;
    this.value = copy;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("cf");
  }

  public static void staticSuperCleaningRoutine() {}
}
