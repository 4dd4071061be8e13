/*
 * Pairs a short id with one typed value. Each constructor sets a type code, a payload length and
 * the value, and strings and arrays are kept as raw bytes. A getter returns the value when the
 * type code matches, or decodes it from raw bytes. In every other case it returns null. toBytes
 * serialises the payload alone, without the id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

public class Packet
{

	public Packet(short id, byte byteValue)
	{
		this.id = id;
		type = 2;
		length = 1;
		value = new Byte(byteValue);
	}

	public Packet(short id, int i)
	{
		this.id = id;
		type = 3;
		length = 4;
		value = new Integer(i);
	}

	public Packet(short id, short shortValue)
	{
		this.id = id;
		type = 4;
		length = 2;
		value = new Short(shortValue);
	}

	/**
	 * A string is stored as raw bytes (type 1), so only getString or toBytes recover it. If asking
	 * for UTF-8 throws, the platform default encoding is used.
	 */
	public Packet(short id, String s)
	{
		this.id = id;
		try
		{
			setBytes(s.getBytes("UTF-8"));
		}
		catch (Exception ex)
		{
			setBytes(s.getBytes());
		}
	}

	public Packet(short id, byte bytes[])
	{
		this.id = id;
		setBytes(bytes);
	}

	public short getId()
	{
		return id;
	}

	public int getLength()
	{
		return length;
	}

	// Payload length plus the 6-byte header
	public int getTotalSize()
	{
		return getLength() + 6;
	}

	public Byte getByte()
	{
		if (type == 2)
			return (Byte)value;
		if (type == 1)
		{
			// A raw payload yields its first byte. An empty array throws
			// ArrayIndexOutOfBoundsException here.
			byte bytes[] = (byte[])value;
			return new Byte(bytes[0]);
		}
		else
		{
			return null;
		}
	}

	public Integer getInt()
	{
		if (type == 3)
			return (Integer)value;
		if (type == 1)
			try
			{
				// Reads the first four raw bytes big-endian, so {0,0,1,2} gives 258. With fewer
				// than four bytes, EOFException is caught and the result is null.
				DataInputStream datainputstream = new DataInputStream(
					new ByteArrayInputStream((byte[])value));
				return new Integer(datainputstream.readInt());
			}
			catch (IOException ex)
			{
				return null;
			}
		else
			return null;
	}

	public Long getLong()
	{
		if (type == 5)
			return (Long)value;
		if (type == 1)
			try
			{
				DataInputStream datainputstream = new DataInputStream(
					new ByteArrayInputStream((byte[])value));
				// Needs at least eight raw bytes. With fewer, the read fails and the result is
				// null.
				return new Long(datainputstream.readLong());
			}
			catch (IOException ex)
			{
				return null;
			}
		else
			return null;
	}

	public Short getShort()
	{
		if (type == 4)
			return (Short)value;
		if (type == 1)
		{
			try
			{
				DataInputStream datainputstream = new DataInputStream(
					new ByteArrayInputStream((byte[])value));
				// Reads two bytes big-endian, so {1,0} gives 256. With fewer bytes, the result is
				// null.
				return new Short(datainputstream.readShort());
			}
			catch (IOException ignored) { }
			return null;
		}
		else
		{
			return null;
		}
	}

	public String getString()
	{
		if (type == 7)
			return (String)value;
		if (type == 1)
		{
			try
			{
				// Raw bytes are decoded as UTF-8. If that encoding is unavailable, the platform
				// default is used instead.
				return new String((byte[])value, "UTF-8");
			}
			catch (Exception ignored) { }
			return new String((byte[])value);
		}
		else
		{
			return null;
		}
	}

	public byte[] toBytes()
	{
		// The buffer is sized from the payload length. Only the payload is written, never the id
		// or a header.
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(
			length);
		DataOutputStream dataoutputstream = new DataOutputStream(
			bytearrayoutputstream);
		try
		{
			switch (type)
			{
			case 1:
				byte bytes[] = (byte[])value;
				dataoutputstream.write(bytes, 0, bytes.length);
				break;

			case 3:
				dataoutputstream.writeInt(getInt().intValue());
				break;

			case 2:
				dataoutputstream.writeByte(getByte().byteValue());
				break;

			case 4:
				dataoutputstream.writeShort(getShort().shortValue());
				break;

			case 7:
				byte utf8[] = getString().getBytes("UTF-8");
				dataoutputstream.write(utf8, 0, utf8.length);
				break;

			// A type code with no case leaves the stream empty, so toBytes returns a zero-length
			// array.
			default:
				break;

			case 5:
				dataoutputstream.writeLong(getLong().longValue());
				break;
			}
		}
		catch (IOException ex)
		{
			return null;
		}
		return bytearrayoutputstream.toByteArray();
	}

	public void setBytes(byte bytes[])
	{
		type = 1;
		// The caller's array is copied, so later changes to it do not alter the payload. A null
		// array throws NullPointerException.
		byte copy[] = new byte[bytes.length];
		System.arraycopy(bytes, 0, copy, 0, bytes.length);
		length = copy.length;
		value = copy;
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("dk");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	static
	{
		MultiME.classLoaded("dk");
	}

	/**
	 * Type codes as the getters read them: 1 raw bytes, 2 byte, 3 int, 4 short, 5 long, 7 string.
	 */
	private byte type;
	private short id;
	private int length;
	private Object value;
}
