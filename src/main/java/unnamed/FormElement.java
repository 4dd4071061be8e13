/*
 * Plain record for one laid-out form entry: position fields, an optional icon, and component
 * references of which type decides the one that is read.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public class FormElement {

    public FormElement() {
    }

    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("bk");
    }
    static {
        MultiME.classLoaded("bk");
    }
    public static void staticSuperCleaningRoutine() {
    }
    /**
     * buildRequest reads parameter for 4, selectField for 6, checkboxField for 3 and textField for
     * 8.
     */
    public int type;
    public int align;
    public int x;
    public int y;
    public int right;
    public int bottom;
    public Image icon;
    public TextField textField;
    public TextInput parameter;
    public LinkText linkField;
    public GradientLabelButton buttonField;
    public CheckBoxField checkboxField;
    public ItemList selectField;
    public HttpRequest form;
}
