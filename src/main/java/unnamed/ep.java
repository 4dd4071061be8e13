/*
 * Holds one typed field of a packet: an id, a type code, a byte length and a value. Strings are
 * kept as UTF-8 bytes and byte arrays as given, both under type 1, while byte, int and short
 * values keep their boxed form under types 2, 3 and 4. Each getter returns the value when the type
 * matches. It decodes the value from the raw bytes, big-endian, when the type is 1, and returns
 * null otherwise.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

public class ep {

	private byte type;

	private short id;

	private int length;

	private Object value;

	static {
		MultiME.classLoaded("ep");
	}

	public ep(short id, byte value) {
		this.id = id;
		this.type = 2;
		this.length = 1;
		this.value = new Byte(value);
	}

	public ep(short id, int value) {
		this.id = id;
		this.type = 3;
		this.length = 4;
		this.value = new Integer(value);
	}

	public ep(short id, short value) {
		this.id = id;
		this.type = 4;
		this.length = 2;
		this.value = new Short(value);
	}

	/**
	 * Kept as raw bytes, so getString later decodes them as UTF-8; the platform default encoding
	 * is used only if UTF-8 is unsupported.
	 */
	public ep(short id, String value) {
		this.id = id;

		try {
			byte[] bits = ((String) value).getBytes("UTF-8");
			setBytes(bits);
		} catch (Exception e) {
			byte[] bits = ((String) value).getBytes();
			setBytes(bits);
		}
	}

	public ep(short id, byte[] value) {
		this.id = id;

		setBytes(value);
	}

	public short getId() {
		return id;
	}

	public int getLength() {
		return length;
	}

	/**
	 * The value length plus a fixed 6, so a short field gives 8.
	 */
	public int getSize() {
		return getLength() + 6;
	}

	public Byte getByte() {
		if (this.type == 2) {
			return (Byte) this.value;
		}
		if (this.type == 1) {
			// Only the first raw byte is used.
			byte[] bits = (byte[]) this.value;
			return new Byte(bits[0]);
		}

		return null;
	}

	public Integer getInt() {
		if (this.type == 3) {
			return (Integer) this.value;
		}
		if (this.type == 1) {
			try {
				// Reads the first four bytes big-endian. Fewer than four bytes raise an
				// IOException and give null. Example: bytes 0, 0, 1, 2 give 258.
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream((byte[]) this.value));

				return new Integer(in.readInt());
			} catch (IOException e) {
				return null;
			}
		}

		return null;
	}

	public Long getLong() {
		if (this.type == 5) {
			return (Long) this.value;
		}
		if (this.type == 1) {
			try {
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream((byte[]) this.value));

				return new Long(in.readLong());
			} catch (IOException e) {
				return null;
			}
		}

		return null;
	}

	public Short getShort() {
		if (this.type == 4) {
			return (Short) this.value;
		}
		if (this.type == 1) {
			try {
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream((byte[]) this.value));

				return new Short(in.readShort());
			} catch (IOException e) {
				return null;
			}
		}

		return null;
	}

	public String getString() {
		if (this.type == 7) {
			return (String) this.value;
		}
		if (this.type == 1) {
			try {
				return new String((byte[]) this.value, "UTF-8");
			} catch (Exception e) {
				return new String((byte[]) this.value);
			}
		}

		return null;
	}

	/**
	 * Writes the value big-endian into a buffer presized to its length. Example: a short holding
	 * 258 gives bytes 1 and 2. An unknown type code yields an empty array.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream(this.length);

		DataOutputStream dos = new DataOutputStream(out);
		try {
			switch (this.type) {
			case 1:
				byte[] bits = (byte[]) this.value;
				dos.write(bits, 0, bits.length);
				break;

			case 2:
				dos.writeByte(getByte().byteValue());
				break;

			case 3:
				dos.writeInt(getInt().intValue());
				break;

			case 4:
				dos.writeShort(getShort().shortValue());
				break;

			case 5:
				dos.writeLong(getLong().longValue());
				break;

			case 7:
				bits = getString().getBytes("UTF-8");
				dos.write(bits, 0, bits.length);
				break;

			default:
				break;
			}

		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * Copies the array, so later changes by the caller do not alter the field, and sets the length
	 * to the byte count.
	 */
	public void setBytes(byte[] bytes) {
		this.type = 1;

		byte[] clone = new byte[bytes.length];

		System.arraycopy(bytes, 0, clone, 0, bytes.length);

		this.length = clone.length;
		this.value = clone;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ep");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
