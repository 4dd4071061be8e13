/*
 * Builds a form submission. Fixed hidden fields and indexes into HtmlRenderer.items are collected
 * first; build() then joins them into one query string of percent-encoded name=value pairs
 * separated by "&", with hidden fields before page inputs. For method "get" the query goes after
 * "?" on the url; otherwise it becomes the body.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import multime.MultiME;

public class RequestBuilder
{
    public String method;
    public String url;
    /**
     * Positions in HtmlRenderer.items, stored as Integer; they must still point at the same items
     * when build() runs.
     */
    public Vector indexParams = new Vector(1);
    public Vector params = new Vector(1);

    static
    {
        MultiME.classLoaded("gb");
    }
    
    public RequestBuilder(String pMethod, String pUrl)
    {
        method = pMethod;
        url = pUrl;
    }
    
    public void addIndexParam(int index)
    {
        indexParams.addElement(new Integer(index));
    }
    
    public void addParam(HiddenField2 param)
    {
        params.addElement(param);
    }

    // returns {"1", url, body}; for "get" the query is appended to the url
    public String[] build()
    {
        String[] results = new String[3];
        String queryString = "";
        for(int j=0;j<params.size();j++)
        {
            HiddenField2 hf = (HiddenField2)params.elementAt(j);
            if(queryString.length()!=0)
                queryString += "&";
            // Only values are percent-encoded; names are copied as they are.
            queryString += hf.name+"="+encodeValue(hf.value);
        }
        for(int i=0;i<indexParams.size();i++)
        {
            int index = ((Integer)indexParams.elementAt(i)).intValue();
            PageItem item = (PageItem)HtmlRenderer.items.elementAt(index);
            switch(item.type)
            {
                case 4:
                    if(queryString.length()!=0)
                        queryString += "&";
                    TextFieldRenderer renderer = item.input;
                    queryString += renderer.name+"="+encodeValue(renderer.value);
                    break;
                case 6:
                    if(queryString.length()!=0)
                        queryString += "&";
                    ListMenu2 menu = item.select;
                    // The menu's selected index picks a NameValue from its items, and the pair's
                    // value is sent, not its name.
                    String value = ((NameValue)menu.items.elementAt(menu.selected)).value;
                    queryString += menu.title+"="+encodeValue(value);
                    break;
                // An unchecked box adds nothing, and a checked box always sends "on", so the
                // separator is only added when a pair follows.
                case 3:
                    CheckBox4 checkbox = item.checkBox;
                    if(checkbox.checked)
                    {
                        if(queryString.length()!=0)
                            queryString += "&";
                        queryString += checkbox.label+"=on";
                    }
                    break;
                case 8:
                    if(queryString.length()!=0)
                        queryString += "&";
                    TextAreaField textArea = item.textInput;
                    value = "";
                    // A null text area value is sent as an empty value, for example "comment=".
                    if(textArea.value!=null)value = textArea.value;
                    queryString += textArea.name+"="+encodeValue(value);
                    break;
            }
        }
        // Values are already encoded, so this only changes spaces in names: "first name=Al"
        // becomes "first%20name=Al".
        queryString = BoxPainter.replaceAll(queryString," ","%20");
        results[0] = "1";
        // The comparison is case sensitive, so any other spelling, "GET" included, takes the body
        // branch.
        if(method.equals("get"))
        {
            // results[2] stays null for a get request.
            results[1] = url+"?"+queryString;
        }
        else
        {
            results[1] = url;
            results[2] = queryString;
        }
        return results;
    }
    
    private static String encodeValue(String s)
    {
        // String.valueOf turns a null value into the text "null" instead of failing.
        String text = String.valueOf(s);
        byte[] b;
        try
        {
            b = text.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            b = text.getBytes();
        }
        StringBuffer sb = new StringBuffer(b.length);
        String hex = "0123456789ABCDEF";
        // Letters, digits and - _ . ~ are kept; every other byte becomes %XY. For example "a b"
        // gives "a%20b", and the UTF-8 bytes C3 A9 of "é" give "%C3%A9".
        for(int i=0;i<b.length;i++)
        {
            int c = b[i]&0xff;
            if((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')||c=='-'||c=='_'||c=='.'||c=='~')
                sb.append((char)c);
            else
            {
                sb.append('%');
                sb.append(hex.charAt(c>>4));
                sb.append(hex.charAt(c&15));
            }
        }
        return sb.toString();
    }

    public static void staticSuperCleaningRoutine()
    {
        
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("gb");
    }

}
