/*
 * Describes a form submission and builds it on demand: the method, the target URL, fixed
 * name/value pairs and indexes into FormContext.items are collected first, then buildRequest joins
 * them into one query string, fixed pairs before indexed elements. For get the query is appended
 * to the URL; for any other method the URL is kept and the query goes in the third slot as a body.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class HttpRequest {

    public HttpRequest(String s, String s1) {
        elementIndexes = new Vector(1);
        params = new Vector(1);
        method = s;
        url = s1;
    }

    public void addElementIndex(int i) {
        elementIndexes.addElement(new Integer(i));
    }

    public void addParam(QueryPair querypair) {
        params.addElement(querypair);
    }

    // returns { "1", url (with query for GET), body (for POST) }
    public String[] buildRequest() {
        String result[] = new String[3];
        String s = "";
        for (int i = 0; i < params.size(); i++) {
            QueryPair querypair = (QueryPair) params.elementAt(i);
            if (s.length() != 0) s = s + "&";
            s = s + querypair.name + "=" + encodeValue(querypair.value);
        }

        // Indexes are resolved against FormContext.items at build time, so that list must still
        // hold the same elements; types other than 3, 4, 6 and 8 add nothing.
        for (int j = 0; j < elementIndexes.size(); j++) {
            int k = ((Integer) elementIndexes.elementAt(j)).intValue();
            FormElement formelement = (FormElement) FormContext.items.elementAt(k);
            int l = formelement.type;
            if (l == 4) {
                if (s.length() != 0) s = s + "&";
                TextInput textinput = formelement.parameter;
                s = s + textinput.key + "=" + encodeValue(textinput.text);
            } else if (l == 6) {
                if (s.length() != 0) s = s + "&";
                ItemList itemlist = formelement.selectField;
                // Sends the value of the option at the list's selected index.
                String s1 = ((SelectOption) itemlist.items.elementAt(itemlist.selected)).value;
                s = s + itemlist.title + "=" + encodeValue(s1);
            } else if (l == 3) {
                CheckBoxField checkboxfield = formelement.checkboxField;
                // Unchecked boxes are left out entirely; checked ones send the literal on.
                if (checkboxfield.checked) {
                    if (s.length() != 0) s = s + "&";
                    s = s + checkboxfield.name + "=on";
                }
            } else if (l == 8) {
                if (s.length() != 0) s = s + "&";
                TextField textfield = formelement.textField;
                // A null text is sent as an empty value.
                String s2 = "";
                if (textfield.text != null) s2 = textfield.text;
                s = s + textfield.name + "=" + encodeValue(s2);
            }
        }

        // Values are already encoded, so this only affects spaces in the unencoded names.
        s = Painter.replace(s, " ", "%20");
        result[0] = "1";
        // The match is case-sensitive; for get result[2] stays null, and an empty query still
        // leaves a trailing ?.
        if (method.equals("get")) result[1] = url + "?" + s;
        else {
            result[1] = url;
            result[2] = s;
        }
        return result;
    }

    private static String encodeValue(String v) {
        String t = String.valueOf(v);
        byte[] b;
        try {
            b = t.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            b = t.getBytes();
        }
        String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Masking to 0..255 keeps UTF-8 bytes positive; unreserved ASCII passes through and
            // every other byte becomes %XX, e.g. a space gives %20 and é gives %C3%A9.
            int c = b[i] & 0xff;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%');
                sb.append(hex.charAt(c >> 4));
                sb.append(hex.charAt(c & 0x0f));
            }
        }
        return sb.toString();
    }

    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("bh");
    }
    static {
        MultiME.classLoaded("bh");
    }
    public static void staticSuperCleaningRoutine() {
    }
    public String method;
    public String url;
    public Vector elementIndexes;
    public Vector params;
}
