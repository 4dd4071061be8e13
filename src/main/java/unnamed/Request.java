/*
 * Gathers a form submission: fixed name/value params, plus indexes into the shared HtmlPageView
 * item list. buildRequest joins both into one &-separated query string. Values taken from text
 * inputs, selected list entries and text areas are percent-encoded through escapeValue. Fixed
 * params go in exactly as stored. For "get" the query is attached to the url. For any other method
 * it becomes the body.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class Request
{

	public Request(String s, String s1)
	{
		selectedIndexes = new Vector(1);
		params = new Vector(1);
		method = s;
		url = s1;
	}

	public void addIndex(int i)
	{
		selectedIndexes.addElement(new Integer(i));
	}

	public void addParam(RequestParam requestparam)
	{
		params.addElement(requestparam);
	}

	// Returns {"1", url, body}; for "get" the query is appended to the url
	public String[] buildRequest()
	{
		String as[] = new String[3];
		String s3 = "";
		// Fixed params come first, in insertion order. An "&" goes before each pair once the
		// string is non-empty, so the string never starts with one.
		for (int i = 0; i < params.size(); i++)
		{
			RequestParam requestparam = (RequestParam)params.elementAt(i);
			if (s3.length() != 0)
				s3 = (new StringBuffer(String.valueOf(s3))).append("&").toString();
			s3 = (new StringBuffer(String.valueOf(s3))).append(requestparam.name)
				.append("=").append(requestparam.value).toString();
		}

		// Each stored index must be valid in HtmlPageView.items when this runs. Item types 4 (text
		// input), 6 (list), 3 (check box) and 8 (text area) are sent, and all other types are
		// skipped.
		for (int j = 0; j < selectedIndexes.size(); j++)
		{
			int k = ((Integer)selectedIndexes.elementAt(j)).intValue();
			FormItem formitem = (FormItem)HtmlPageView.items.elementAt(k);
			int l = formitem.type;
			if (l == 4)
			{
				if (s3.length() != 0)
					s3 = (new StringBuffer(String.valueOf(s3))).append("&")
						.toString();
				TextInput2 textinput2 = formitem.textInput;
				s3 = (new StringBuffer(String.valueOf(s3)))
					.append(textinput2.label).append("=").append(
						escapeValue(textinput2.text)).toString();
				continue;
			}
			if (l == 6)
			{
				if (s3.length() != 0)
					s3 = (new StringBuffer(String.valueOf(s3))).append("&")
						.toString();
				ScrollList scrolllist = formitem.scrollList;
				// The list's selected index must point at an existing entry, and that entry's
				// value is what gets sent.
				String s1 = ((ListEntry)scrolllist.items
					.elementAt(scrolllist.selected)).value;
				s3 = (new StringBuffer(String.valueOf(s3)))
					.append(scrolllist.title).append("=").append(escapeValue(s1)).toString();
				continue;
			}
			if (l == 3)
			{
				CheckBox2 checkbox2 = formitem.checkBox;
				// An unchecked box adds nothing. A checked one adds its label with the fixed value
				// "on".
				if (checkbox2.checked)
				{
					if (s3.length() != 0)
						s3 = (new StringBuffer(String.valueOf(s3)))
							.append("&").toString();
					s3 = (new StringBuffer(String.valueOf(s3)))
						.append(checkbox2.label).append("=on").toString();
				}
				continue;
			}
			if (l == 8)
			{
				if (s3.length() != 0)
					s3 = (new StringBuffer(String.valueOf(s3))).append("&")
						.toString();
				TextAreaData textareadata = formitem.textArea;
				String s2 = "";
				// A null text area value is sent as empty, so a text area named notes adds
				// "notes=".
				if (textareadata.value != null)
					s2 = textareadata.value;
				s3 = (new StringBuffer(String.valueOf(s3)))
					.append(textareadata.name).append("=").append(escapeValue(s2))
					.toString();
			}
		}

		// Escaped values contain no spaces by now. This replacement only affects spaces left in
		// fixed params and in field names.
		String s4 = Painter2.replace(s3, " ", "%20");
		as[0] = "1";
		// The method must be exactly lowercase "get" to build a URL query. For a get, as[2] stays
		// null.
		if (method.equals("get"))
			as[1] = (new StringBuffer(String.valueOf(url))).append("?").append(
				s4).toString();
		else
		{
			as[1] = url;
			as[2] = s4;
		}
		return as;
	}

	private static String escapeValue(String s)
	{
		if (s == null)
			return s;
		byte[] b;
		try
		{
			b = s.getBytes("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			b = s.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
		{
			// The mask maps negative UTF-8 bytes to 0..255 before hex encoding. For example, "é"
			// becomes bytes C3 A9, giving "%C3%A9", and a space gives "%20". Letters, digits and
			// "-_.~" pass through unchanged.
			int c = b[i] & 0xFF;
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~'))
			{
				sb.append('%');
				sb.append("0123456789ABCDEF".charAt((c >> 4) & 0xF));
				sb.append("0123456789ABCDEF".charAt(c & 0xF));
			}
			else
				sb.append((char) c);
		}
		return sb.toString();
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("dr");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	static
	{
		MultiME.classLoaded("dr");
	}

	public String method;
	public String url;
	public Vector selectedIndexes;
	public Vector params;
}
