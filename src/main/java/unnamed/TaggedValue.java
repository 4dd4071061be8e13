/*
 * Holds one id with a typed payload for serialisation. The byte, int and short constructors store
 * boxed values, while the String and byte-array ones store a private copy of raw bytes through
 * setBytes, strings as UTF-8. Getters return the payload when its type matches, reinterpret raw
 * bytes, and otherwise return null; toBytes writes just the payload.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

public class TaggedValue {

    public TaggedValue(short tag, byte byteValue) {
        id = tag;
        type = 2;
        size = 1;
        value = new Byte(byteValue);
    }

    public TaggedValue(short tag, int i) {
        id = tag;
        type = 3;
        size = 4;
        value = new Integer(i);
    }

    public TaggedValue(short tag, short shortValue) {
        id = tag;
        type = 4;
        size = 2;
        value = new Short(shortValue);
    }

    /**
     * Falls back to the platform default charset if UTF-8 encoding fails.
     */
    public TaggedValue(short tag, String s) {
        id = tag;
        try {
            setBytes(s.getBytes("UTF-8"));
        } catch (Exception ex) {
            setBytes(s.getBytes());
        }
    }

    public TaggedValue(short tag, byte data[]) {
        id = tag;
        setBytes(data);
    }

    public short getId() {
        return id;
    }

    public int getSize() {
        return size;
    }

    /**
     * Payload size plus 6, e.g. an int gives 10 and a 3-byte string 9.
     */
    public int getEncodedLength() {
        return getSize() + 6;
    }

    /**
     * Raw bytes yield only the first byte; an empty array throws instead of returning null.
     */
    public Byte getByte() {
        if (type == 2) return (Byte) value;
        if (type == 1) {
            byte data[] = (byte[]) value;
            return new Byte(data[0]);
        } else {
            return null;
        }
    }

    public Integer getInt() {
        if (type == 3) return (Integer) value;
        // Reads the first 4 raw bytes as a big-endian int; fewer bytes raise an EOFException, an
        // IOException, so null comes back, and extra bytes are ignored.
        if (type == 1) try {
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream((byte[]) value));
            return new Integer(datainputstream.readInt());
        } catch (IOException ex) {
            return null;
        }
        return null;
    }

    public Long getLong() {
        if (type == 5) return (Long) value;
        // Needs at least 8 raw bytes, read big-endian.
        if (type == 1) try {
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream((byte[]) value));
            return new Long(datainputstream.readLong());
        } catch (IOException ex) {
            return null;
        }
        return null;
    }

    public Short getShort() {
        if (type == 4) return (Short) value;
        // Needs at least 2 raw bytes.
        if (type == 1) try {
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream((byte[]) value));
            return new Short(datainputstream.readShort());
        } catch (IOException ex) {
            return null;
        }
        return null;
    }

    public String getString() {
        if (type == 7) return (String) value;
        // Decodes raw bytes as UTF-8, or with the default charset if that fails.
        if (type == 1) try {
            return new String((byte[]) value, "UTF-8");
        } catch (Exception ex) {
            return new String((byte[]) value);
        }
        return null;
    }

    public byte[] toBytes() {
        // size only sets the starting buffer capacity; each case writes the same big-endian layout
        // the getters read, e.g. int 258 becomes 00 00 01 02, and an unmatched type gives an empty
        // array.
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(size);
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            switch (type) {
                case 1:
                    byte data[] = (byte[]) value;
                    dataoutputstream.write(data, 0, data.length);
                    break;
                case 2:
                    dataoutputstream.writeByte(getByte().byteValue());
                    break;
                case 3:
                    dataoutputstream.writeInt(getInt().intValue());
                    break;
                case 4:
                    dataoutputstream.writeShort(getShort().shortValue());
                    break;
                case 5:
                    dataoutputstream.writeLong(getLong().longValue());
                    break;
                case 7:
                    byte encoded[] = getString().getBytes("UTF-8");
                    dataoutputstream.write(encoded, 0, encoded.length);
                    break;
            }
        } catch (IOException ex) {
            return null;
        }
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Copies the caller's array so later changes to it do not alter this value; size tracks the
     * copy's length and a null array throws NullPointerException.
     */
    public void setBytes(byte data[]) {
        type = 1;
        byte copy[] = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        size = copy.length;
        value = copy;
    }

    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("ba");
    }
    static {
        MultiME.classLoaded("ba");
    }
    public static void staticSuperCleaningRoutine() {
    }
    private short id;
    // 1 raw bytes, 2 byte, 3 int, 4 short, 5 long, 7 string
    private byte type;
    /**
     * Payload length in bytes: 1, 2 or 4 for the primitives, the array length for raw bytes.
     */
    private int size;
    private Object value;
}
