/*
 * Holds one gateway packet: a code, a transaction number and an ordered list of TaggedValue
 * fields. readFrom and writeTo read and write the wire format described below. writeTo builds the
 * whole packet in memory and writes it with one write and a flush. fromBytes reads packets back to
 * back until the bytes run out. Getters go through find, which scans from the end, and give null
 * when no field has the id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import multime.MultiME;

// One packet: u16 type | u16 txn | u32 payload length | fields (u16 id | u32 length | bytes)
public class ImageRequest {

	static {
		MultiME.classLoaded("bg");
	}

	/**
	 * The packet type. getId returns it.
	 */
	public short code;
	/**
	 * Set by readFrom and written back unchanged by writeTo.
	 */
	public short txn;
	private Vector fields = new Vector();

	public ImageRequest() {
	}

	public ImageRequest(short type) {
		code = type;
	}

	public short getId() {
		return code;
	}

	public void addField(TaggedValue field) {
		fields.addElement(field);
	}

	// the last field with this id counts (an edited IM account holds its fields twice)
	private TaggedValue find(short id) {
		for (int i = fields.size() - 1; i >= 0; i--) {
			TaggedValue field = (TaggedValue) fields.elementAt(i);
			if (field.getId() == id) {
				return field;
			}
		}
		return null;
	}

	public String getString(short id) {
		TaggedValue field = find(id);
		return field == null ? null : field.getString();
	}

	public Integer getInt(short id) {
		TaggedValue field = find(id);
		return field == null ? null : field.getInt();
	}

	public Byte getByte(short id) {
		TaggedValue field = find(id);
		return field == null ? null : field.getByte();
	}

	public byte[] getBytes(short id) {
		TaggedValue field = find(id);
		return field == null ? null : field.toBytes();
	}

	/**
	 * Gives null instead of throwing if serialization fails.
	 */
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			writeTo(buffer);
			return buffer.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Stops at the first packet that fails to read. Packets read fully before it are kept, and the
	 * partial one is dropped. Empty data gives an empty array.
	 */
	public static ImageRequest[] fromBytes(byte[] data) {
		Vector packets = new Vector();
		ByteArrayInputStream input = new ByteArrayInputStream(data);
		try {
			while (input.available() > 0) {
				ImageRequest packet = new ImageRequest();
				packet.readFrom(input);
				packets.addElement(packet);
			}
		} catch (Exception e) {
		}
		ImageRequest[] result = new ImageRequest[packets.size()];
		packets.copyInto(result);
		return result;
	}

	public void readFrom(InputStream stream) throws Exception {
		DataInputStream input = new DataInputStream(stream);
		code = input.readShort();
		txn = input.readShort();
		// Counts field bytes including each field's 6-byte header. For a header of 26 with fields
		// of 4 and 10 bytes: 26 - 10 = 16, then 16 - 16 = 0, and the loop stops.
		int remaining = input.readInt();
		// Cleared only after the header reads, so a packet object can be reused for each read.
		fields.removeAllElements();
		while (remaining > 0) {
			short id = input.readShort();
			int length = input.readInt();
			byte[] value = new byte[length];
			input.readFully(value);
			fields.addElement(new TaggedValue(id, value));
			remaining -= length + 6;
		}
	}

	public void writeTo(OutputStream stream) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		output.writeShort(code);
		output.writeShort(txn);
		// readFrom subtracts 6 plus the value length for each field, so getEncodedLength has to
		// equal that for every field.
		int length = 0;
		for (int i = 0; i < fields.size(); i++) {
			length += ((TaggedValue) fields.elementAt(i)).getEncodedLength();
		}
		output.writeInt(length);
		for (int i = 0; i < fields.size(); i++) {
			TaggedValue field = (TaggedValue) fields.elementAt(i);
			byte[] value = field.toBytes();
			output.writeShort(field.getId());
			output.writeInt(value.length);
			output.write(value);
		}
		// Writing the buffered packet at once keeps a stream from receiving a header without its
		// fields.
		stream.write(buffer.toByteArray());
		stream.flush();
	}

	/**
	 * Registers the class again, the same way the static initializer does.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bg");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
