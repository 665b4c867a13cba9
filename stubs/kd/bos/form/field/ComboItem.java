// Stands in for the platform's ComboItem: one item (value, caption, image, visible, disabled) of a combo field.
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds one combo entry as value, caption, image key and visible and disabled flags; toString
 * prints the value, the caption's locale text and any disabled or hidden mark.
 */
public class ComboItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString caption;
    private String value;
    private String imageKey;
    private boolean itemVisible = true;
    private boolean disable;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public ComboItem(String imageKey, LocaleString caption, String value, boolean itemVisible) {
        this(caption, value, imageKey);
        this.itemVisible = itemVisible;
    }

    public ComboItem(LocaleString caption, String value, String imageKey) {
        this(caption, value);
        this.imageKey = imageKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    @Override
    public String toString() {
        return value + "=" + (caption == null ? null : caption.getLocaleValue()) + (disable ? " (disabled)" : "") + (itemVisible ? "" : " (hidden)");
    }
}
