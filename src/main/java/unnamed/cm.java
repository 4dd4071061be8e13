/*
 * Builds an HTTP request from a form: its method, target URL, fixed name-value parameters, and
 * indexes into HtmlPageCanvas.items for the form's controls. buildRequest joins the fixed
 * parameters first into one percent-encoded query string. The referenced controls follow, in the
 * order their indexes were added. GET puts the query after the URL; any other method leaves the
 * URL alone and returns the query as the body.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class cm
{
  /**
   * Compared case-sensitively with "get"; any other text, including "GET", is sent as a body.
   */
  public String method;
  public String url;
  public Vector parameterRefs = new Vector(1);
  public Vector parameters = new Vector(1);

  static {
    MultiME.classLoaded("cm");
  }
  
  public cm(String method, String url) {
    this.method = method;
    this.url = url;
  }
  
  public void addParameterRef(int itemIndex) {
    this.parameterRefs.addElement(new Integer(itemIndex));
  }
  
  public void addParameter(RequestParam parameter) {
    this.parameters.addElement(parameter);
  }
  
  // Returns {"1", url (with query for GET), POST body or null}
  public String[] buildRequest() {
    String[] result = new String[3];
    String query = "";
    
    for (int i = 0; i < this.parameters.size(); i++) {
      RequestParam requestParam = (RequestParam)this.parameters.elementAt(i);
      
      if (query.length() != 0) query = query + "&"; 
      query = query + encode(requestParam.name) + "=" + encode(requestParam.value);
    } 
    
    // Each index must point at a FormItem in HtmlPageCanvas.items; types other than 4, 6, 3 and 8
    // add nothing to the query.
    for (int i = 0; i < this.parameterRefs.size(); i++) {

      int index = ((Integer)this.parameterRefs.elementAt(i)).intValue();
      FormItem formItem = (FormItem)HtmlPageCanvas.items.elementAt(index);
      int type = formItem.type;
      
      if (type == 4) {
        
        if (query.length() != 0) { query = query + "&"; }
        InputField inputField = formItem.input;
        query = query + encode(inputField.name) + "=" + encode(inputField.text);
      }
      else {
        
        if (type == 6) {
          
          if (query.length() != 0) { query = query + "&"; }
          ListMenu listMenu = formItem.select;
          // A select sends its title as the name and the label of the selected option as the
          // value.
          String optionValue = ((SelectOption2)listMenu.items.elementAt(listMenu.selected)).label;
          query = query + encode(listMenu.title) + "=" + encode(optionValue);
        }
        else {
          
          if (type == 3) {
            
            ch checkBox = formItem.checkBox;
            // Unchecked boxes are left out entirely; checked ones send the fixed value "on".
            if (checkBox.checked) {
              
              if (query.length() != 0) { query = query + "&"; }
              query = query + encode(checkBox.label) + "=" + "on";
            } 
          }
          else {
            
            if (type == 8) {
              
              if (query.length() != 0) { query = query + "&"; }
              TextField2 textField2 = formItem.textField;
              // A text field with no value is sent as an empty value rather than the text "null".
              String fieldValue = ""; if (textField2.value != null) fieldValue = textField2.value;
              query = query + encode(textField2.name) + "=" + encode(fieldValue);
            } 

          } 
        } 
      } 
    } 
    query = DeviceSupport.replaceAll(query, " ", "%20");
    
    result[0] = "1";
    if (this.method.equals("get")) {
      
      // The "?" is added even when the query is empty, giving url + "?".
      result[1] = this.url + "?" + query;
    } else {
      
      result[1] = this.url;
      result[2] = query;
    } 
    return result;
  }

  /**
   * Percent-encodes the UTF-8 bytes, keeping letters, digits and - _ . * as they are; null becomes
   * the text "null". Example: "é" is C3 A9. For 0xC3, 0xC3 >> 4 = 12 gives 'C' and 0xC3 & 15 = 3
   * gives '3', so the result is %C3%A9.
   */
  private static String encode(String s) {
    String t = String.valueOf(s);
    byte[] b;
    try { b = t.getBytes("UTF-8"); } catch (java.io.UnsupportedEncodingException e) { b = t.getBytes(); }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++) {
      int c = b[i] & 0xFF;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*') {
        sb.append((char)c);
      } else {
        sb.append('%');
        sb.append("0123456789ABCDEF".charAt(c >> 4));
        sb.append("0123456789ABCDEF".charAt(c & 15));
      }
    }
    return sb.toString();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("cm");
  }

  public static void staticSuperCleaningRoutine() {}
}
