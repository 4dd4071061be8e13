/*
 * A tagged field value made of an id, a type code, a payload length and the value object.
 * Constructors fix the type from the Java argument: byte becomes BOOL, int becomes INT32 and short
 * becomes INT16, while strings and byte arrays are stored as a copied BINARY array. Each getter
 * returns the stored object when the type matches, decodes it from a BINARY array, or returns
 * null. toBytes() writes only the payload, big-endian.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

public class TypedValue
{
    public static final byte BINARY = 1;
    public static final byte BOOL = 2;
    public static final byte INT32 = 3;
    public static final byte INT16 = 4;
    public static final byte STRING = 7;
    private byte type;
    private short id;
    private int length;
    private Object value;

    static
    {
        MultiME.classLoaded("fu");
    }

    /**
     * A byte is stored as BOOL with a one-byte payload.
     */
    public TypedValue(short id,byte value)
    {
        this.id = id;
        this.type = BOOL;
        this.length = 1;
        this.value = new Byte(value);
    }

    public TypedValue(short id,int value)
    {
        this.id = id;
        this.type = INT32;
        this.length = 4;
        this.value = new Integer(value);
    }

    public TypedValue(short id,short value)
    {
        this.id = id;
        this.type = INT16;
        this.length = 2;
        this.value = new Short(value);
    }

    /**
     * Stored as UTF-8 bytes, or platform-encoded bytes if that fails, so the type is BINARY and
     * length counts bytes: "héllo" gives 6.
     */
    public TypedValue(short id,String value)
    {
        this.id = id;
        try
        {
            setBytes(value.getBytes("UTF-8"));
        }
        catch(Exception e)
        {
            setBytes(value.getBytes());
        }
    }

    public TypedValue(short id,byte[] value)
    {
        this.id = id;
        setBytes(value);
    }

    public short getId()
    {
        return id;
    }

    /**
     * Counts payload bytes only; the id and type are not included.
     */
    public int getLength()
    {
        return length;
    }

    // payload plus a 6-byte header
    public int getEncodedSize()
    {
        return getLength()+6;
    }

    public Byte getByte()
    {
        if(type==BOOL)
            return (Byte)value;
        else if(type==BINARY)
        {
            // An empty array throws ArrayIndexOutOfBoundsException here instead of returning null.
            byte[] bytes = (byte[])value;
            return new Byte(bytes[0]);
        }
        return null;
    }

    public Integer getInt()
    {
        if(type==INT32)
            return (Integer)value;
        else if(type==BINARY)
        {
            try
            {
                // Reads the first four bytes big-endian, so {0,0,1,2} gives 258; with fewer than
                // four bytes, readInt throws an IOException and null is returned.
                DataInputStream input = new DataInputStream(new ByteArrayInputStream((byte[])value));
                return new Integer(input.readInt());
            }
            catch(IOException e)
            {
                return null;
            }
        }
        return null;
    }

    public Long getLong()
    {
        // type 5 holds a Long
        if(type==5)
            return (Long)value;
        else if(type==BINARY)
        {
            try
            {
                // Needs at least eight bytes; any bytes after the first eight are ignored.
                DataInputStream input = new DataInputStream(new ByteArrayInputStream((byte[])value));
                return new Long(input.readLong());
            }
            catch(IOException e)
            {
                return null;
            }
        }
        return null;
    }

    public Short getShort()
    {
        if(type==INT16)
            return (Short)value;
        else if(type==BINARY)
        {
            try
            {
                // Reads the first two bytes big-endian, so {1,0} gives 256.
                DataInputStream input = new DataInputStream(new ByteArrayInputStream((byte[])value));
                return new Short(input.readShort());
            }
            catch(IOException e)
            {
                return null;
            }
        }
        return null;
    }

    public String getString()
    {
        if(type==STRING)
        {
            return (String)value;
        }
        else if(type==BINARY)
        {
            try
            {
                // A BINARY value is decoded as UTF-8, so a String stored by the constructor comes
                // back unchanged when UTF-8 is available.
                return new String((byte[])value,"UTF-8");
            }
            catch(Exception e)
            {
                return new String((byte[])value);
            }
        }
        return null;
    }

    /**
     * Writes only the payload, with no id or type: an INT16 of 5 gives {0,5} and an INT32 of 258
     * gives {0,0,1,2}. A type code with no case gives an empty array.
     */
    public byte[] toBytes()
    {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(length);
        DataOutputStream out = new DataOutputStream(bytesOut);
        try
        {
            switch(type)
            {
            case INT32:
                out.writeInt(getInt().intValue());
                break;
            case STRING:
                byte[] bytes = getString().getBytes("UTF-8");
                out.write(bytes,0,bytes.length);
                break;
            case BINARY:
                bytes = (byte[])value;
                out.write(bytes,0,bytes.length);
                break;
            case BOOL:
                out.writeByte(getByte().byteValue());
                break;
            case 5:
                out.writeLong(getLong().longValue());
                break;
            case INT16:
                out.writeShort(getShort().shortValue());
                break;
            }
            
        }
        catch(IOException e)
        {
            return null;
        }
        return bytesOut.toByteArray();
    }

    /**
     * Copies the array, so later changes to the caller's array do not reach this value, and sets
     * the type to BINARY whatever it was before; a null array throws NullPointerException.
     */
    public void setBytes(byte[] contents)
    {
        type = BINARY;
        byte[] data = new byte[contents.length];
        System.arraycopy(contents,0,data,0,contents.length);
        length = data.length;
        value = data;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("fu");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
