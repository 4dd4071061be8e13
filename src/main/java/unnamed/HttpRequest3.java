/*
 * Builds the data for a form submission: hidden parameters first, then the current values of the
 * chosen page elements, joined as percent-encoded name=value pairs. For "get" the pairs go into
 * the URL query; any other method keeps them as a separate body.
 */
package unnamed;

import java.util.Vector;

public class HttpRequest3
{
	static {
		multime.MultiME.classLoaded("hg");
	}

	/**
	 * Positions in HtmlPageView2.elements of the form controls whose values are sent.
	 */
	public Vector itemIndices = new Vector(1);
	public Vector params = new Vector(1);
	public String method;
	public String url;

	public HttpRequest3(String method, String url)
	{
		this.method = method;
		this.url = url;
	}

	public void addItemIndex(int i)
	{
		itemIndices.addElement(new Integer(i));
	}

	public void addParam(HiddenField2 param)
	{
		params.addElement(param);
	}

	/**
	 * Returns three strings: "1", the target URL, and the body, which stays null for "get". The
	 * method check is case-sensitive, so "GET" takes the body path.
	 */
	public String[] buildRequest()
	{
		String data = "";
		HiddenField2 param;
		for (int i = 0; i < params.size(); i++) {
			param = (HiddenField2)params.elementAt(i);
			if (data.length() != 0) {
				data += "&";
			}
		    data += encode(param.name) + "=" + encode(param.value);
		}
		LayoutItem item;
		int index;
		for (int i = 0; i < itemIndices.size(); i++) {
			index = ((Integer)itemIndices.elementAt(i)).intValue();
			item = (LayoutItem)HtmlPageView2.elements.elementAt(index);
			// Type 4 is a text field, and type 6 a selection list, sent with its title as the name
			// and the selected option's value. Type 3 is a checkbox, sent as label=on only when
			// checked. Type 8 is a text area, with a null value sent as empty. Other types add
			// nothing.
			switch (item.type) {
			case 4:
				if (data.length() != 0) {
					data += "&";
				}
				MaskedTextField textField = item.textField;
                data += encode(textField.name) + "=" + encode(textField.value);
			break;
			case 6:
				if (data.length() != 0) {
					data += "&";
				}
				ScrollList2 selectionList = item.selectionList;
				OptionItem2 selectionItem = (OptionItem2)selectionList.items.elementAt(selectionList.selected);
				String value = selectionItem.value;
			    data +=	encode(selectionList.title) + "=" + encode(value);
			break;
			case 3:
				Checkbox box = item.checkbox;
				if (box.checked) {
					if (data.length() != 0) {
						data += "&";
					}
				    data += encode(box.label) + "=on";
				}
			break;
			case 8:
				if (data.length() != 0) {
					data += "&";
				}
				TextAreaItem textArea = item.textArea;
				String textValue = "";
				if (textArea.value != null) {
					textValue = textArea.value;
				}
					data += encode(textArea.name) + "=" + encode(textValue);
			break;
			}
		}

		data = HtmlUtils.replace(data, " ", "%20");

		String[] result = new String[3];
		result[0] = "1";

		if (method.equals("get")) {
			result[1] = url + "?" + data;
		} else {
			result[1] = url;
			result[2] = data;
		}
		return result;
	}
	/**
	 * Percent-encodes the UTF-8 bytes and keeps only letters, digits and - _ . * as they are; for
	 * example "a&b" becomes "a%26b" and a space becomes "%20". Null is returned unchanged.
	 */
	private static String encode(String s)
	{
		if (s == null) {
			return s;
		}
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			b = s.getBytes();
		}
		String hex = "0123456789ABCDEF";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '*') {
				sb.append((char)c);
			} else {
				sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 0xf));
			}
		}
		return sb.toString();
	}
public static void staticClinitSuperClone() {
    multime.MultiME.classLoaded("hg");
}
public static void staticSuperCleaningRoutine() {
}
}
