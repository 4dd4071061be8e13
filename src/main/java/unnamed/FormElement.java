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
    public int type;
    public int posX;
    public int posY;
    public int itemWidth;
    public int itemHeight;
    public int rowIndex;
    public Image icon;
    public TextField textField;
    public TextInput parameter;
    public LinkText linkField;
    public GradientLabelButton buttonField;
    public CheckBoxField checkboxField;
    public ItemList selectField;
    public HttpRequest form;
}
