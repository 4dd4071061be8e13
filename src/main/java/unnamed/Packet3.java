/*
 * Holds one typed field of a packet: an id, a type code and a value that toBytes() writes as
 * big-endian bytes. Type 1 is raw bytes, 2 a byte, 3 an int, 4 a short, 5 a long and 7 a string.
 * The string and byte-array constructors both store type 1, and the numeric and string getters
 * also decode such raw bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Packet3
{
	static {
		multime.MultiME.classLoaded("gz");
	}

	private short id;
	private int length;
	private Object value;
	private byte type;

	public Packet3(short id, byte value)
	{
		this.id = id;
		type = 2;
		length = 1;
		this.value = new Byte(value);
	}

	public Packet3(short id, int value)
	{
		this.id = id;
		type = 3;
		length = 4;
		this.value = new Integer(value);
	}

	public Packet3(short id, short word)
	{
		this.id = id;
		type = 4;
		length = 2;
		value = new Short(word);
	}

	/**
	 * Falls back to the platform's default charset if UTF-8 encoding throws.
	 */
	public Packet3(short id, String value)
	{
		this.id = id;
		try {
			setBytes(value.getBytes("UTF-8"));
		} catch (Exception ex) {
			setBytes(value.getBytes());
		}
	}

	public Packet3(short id, byte[] buf)
	{
		this.id = id;
		setBytes(buf);
	}

	/**
	 * Payload length plus six header bytes; an int field gives 4 + 6 = 10.
	 */
	public int getEncodedLength()
	{
		return getLength() + 2 + 2 + 1 + 1;
	}

	public int getLength()
	{
		return length;
	}

	public short getId()
	{
		return id;
	}

	public Byte getByte()
	{
		if (type == 2) {
			return (Byte)value;
		} else if (type == 1) {
			byte[] buf = (byte[])value;
			return new Byte(buf[0]);
		} else {
			return null;
		}
	}

	/**
	 * For raw bytes the first four are read big-endian, so 00 00 01 02 gives 258; with fewer than
	 * four bytes readInt throws and null is returned.
	 */
	public Integer getInt()
	{
		if (type == 3) {
			return (Integer)value;
		} else if (type == 1) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])value));
				return new Integer(in.readInt());
			} catch (IOException ex) {
				return null;
			}
		} else {
			return null;
		}
	}

	public Long getLong()
	{
		if (type == 5) {
			return (Long)value;
		} else if (type == 1) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])value));
				return new Long(in.readLong());
			} catch (IOException ex) {
				return null;
			}
		} else {
			return null;
		}
	}

	public Short getShort()
	{
		if (type == 4) {
			return (Short)value;
		} else if (type == 1) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])value));
				return new Short(in.readShort());
			} catch (IOException ex)	{
				return null;
			}
		} else {
			return null;
		}
	}

	public String getString()
	{
		if (type == 7) {
			return (String)value;
		} else if (type == 1) {
			try {
				return new String((byte[])value, "UTF-8");
			} catch (Exception ex) {
				return new String((byte[])value);
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns only the value bytes, without id or type; an int of 258 becomes 00 00 01 02.
	 */
	public byte[] toBytes()
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream(length);
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			switch (type) {
			case 1:
				byte[] buf = (byte[])value;
				dout.write(buf, 0, buf.length);
				break;
			case 2:
				dout.writeByte(getByte().byteValue());
				break;
			case 3:
				dout.writeInt(getInt().intValue());
				break;
			case 4:
				dout.writeShort(getShort().shortValue());
				break;
			case 5:
				dout.writeLong(getLong().longValue());
				break;
			case 7:
				buf = getString().getBytes("UTF-8");
				dout.write(buf, 0, buf.length);
				break;
			}
		} catch (IOException ex) {
			return null;
		}

		return bout.toByteArray();
	}

	/**
	 * Copies the array, so later changes to the caller's buffer do not alter this field, and
	 * switches the type to raw bytes.
	 */
	public void setBytes(byte[] buf)
	{
		type = 1;
		byte[] newbuf = new byte[buf.length];
		System.arraycopy(buf, 0, newbuf, 0, buf.length);
		length = newbuf.length;
		value = newbuf;
	}
public static void staticClinitSuperClone() {
    multime.MultiME.classLoaded("gz");
}
public static void staticSuperCleaningRoutine() {
}
}
