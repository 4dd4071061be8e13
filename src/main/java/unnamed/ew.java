/*
 * A form that builds its submission from hidden parameters and from entries of ChatSession.items
 * picked by index. buildRequest joins name=value pairs with &, replaces spaces with %20, and
 * returns a three-slot array holding 1, the URL and, for methods other than get, the body.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class ew {

	public String method;
	public String url;
	public Vector fieldIndexes = new Vector(1);
	public Vector params = new Vector(1);

	static {
		MultiME.classLoaded("ew");
	}

	public ew(String method, String url) {
		this.method = method;
		this.url = url;
	}

	public void addFieldIndex(int index) {
		fieldIndexes.addElement(new Integer(index));
	}

	public void addParam(HiddenField param) {
		params.addElement(param);
	}

	/**
	 * Hidden params come first and are not escaped. Then each indexed item is added by type. Types
	 * 4, text input, and 8, text area, are escaped, and a null area value is sent as empty. Type
	 * 6, a list, sends its selected option's value as is. Type 3, a checkbox, adds label=on only
	 * when checked. Other types add nothing. Only the exact lowercase method get puts the query on
	 * the URL, leaving slot 2 null.
	 */
	public String[] buildRequest() {
		String[] result = new String[3];
		String request = "";
		for (int i = 0; i < params.size(); i++) {
			HiddenField field = (HiddenField) params.elementAt(i);
			if (request.length() != 0) {
				request += "&";
			}
			request += field.name + "=" + field.value;
		}

		for (int i = 0; i < fieldIndexes.size(); i++) {
			int itemIndex = ((Integer) fieldIndexes.elementAt(i)).intValue();
			FormItem2 item = (FormItem2) ChatSession.items.elementAt(itemIndex);
			int type = item.type;
			if (type == 4) {
				if (request.length() != 0) {
					request += "&";
				}
				TextInputItem field = item.textInput;
				request += field.title + "=" + escapeValue(field.value);
			} else if (type == 6) {
				if (request.length() != 0) {
					request += "&";
				}
				ScrollableList list = item.list;
				request += list.title
						+ "="
						+ ((SelectOption3) list.items.elementAt(list.selectedIndex)).value;
			} else if (type == 3) {
				er checkBox = item.checkBox;
				if (checkBox.checked) {
					if (request.length() != 0) {
						request += "&";
					}
					request += checkBox.label + "=on";
				}
			} else if (type == 8) {
				if (request.length() != 0) {
					request += "&";
				}
				TextAreaSpec textArea = item.textArea;
				String s = "";
				if (textArea.value != null) {
					s = textArea.value;
				}
				request += textArea.name + "=" + escapeValue(s);
			}
		}

		request = CameraSupport.encode(request, " ", "%20");

		result[0] = "1";

		if (method.equals("get")) {
			result[1] = url + "?" + request;
		} else {
			result[1] = url;
			result[2] = request;
		}

		return result;
	}

	/**
	 * Percent-encodes the UTF-8 bytes, keeping only letters, digits and the characters - _ . ~,
	 * and returns null for null. Example: "a b&é" gives a%20b%26%C3%A9.
	 */
	private static String escapeValue(String s) {
		if (s == null) {
			return s;
		}
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			b = s.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
				sb.append((char) c);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 0xF));
			}
		}
		return sb.toString();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ew");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
