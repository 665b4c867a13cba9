/*
 * Value dialog (iba_textdialog) of a dimension whose values are plain text: the user types the
 * value, several values separated by ",", and OK returns it as both value and text.
 */
package kd.macc.iba.dialog;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.faf.dto.TagTextFiledData;

public class TextDialogPlugin extends SetValueAbstractDialogPlugin {

    private static final String F_TEXTVALUE = "textvalue";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue(F_TEXTVALUE, this.getTagTextFiledData().getValue());
    }

    @Override
    protected void btnOk() {
        Object value = this.getModel().getValue(F_TEXTVALUE);
        String text = value == null ? "" : value.toString().trim();
        if (StringUtils.isBlank(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入值。", "TextDialogPlugin_0", "macc-iba-formplugin"));
            return;
        }
        TagTextFiledData data = this.getTagTextFiledData();
        data.setValue(text);
        data.setText(trimText(text));
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
