/*
 * Base of the modal dialogs that edit one tag/text value pair of the form that opened them. The
 * opener passes a TagTextFiledData as JSON under the custom parameter "TagTextFiledData_json" and
 * registers the close callback "actionid_set_value_by_dialog". The dialog reads that data back
 * once (getTagTextFiledData), and its OK button runs the subclass's btnOk, which fills the value
 * and text and returns the data to the opener; the cancel button closes without returning.
 */
package kd.macc.iba.dialog;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.iba.faf.dto.TagTextFiledData;

public abstract class SetValueAbstractDialogPlugin extends AbstractFormPlugin {

    /** 打开者接收返回值的回调标识 */
    public static final String ACTIONID_SET_VALUE = "actionid_set_value_by_dialog";
    /** 传递参数的自定义参数名 */
    public static final String CUSTPARAM_DATA = "TagTextFiledData_json";

    protected static final String BTN_OK = "btnok";
    protected static final String BTN_CANCEL = "btncancel";

    /** 显示文本的最大长度 */
    protected static final int TEXT_MAX_LENGTH = 255;
    private static final String ELLIPSIS = "...";

    private TagTextFiledData tagTextFiledData;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            btnOk();
        } else if (BTN_CANCEL.equals(key)) {
            this.getView().close();
        }
    }

    /**
     * 确认：校验、组装返回值并返回给父页面
     */
    protected abstract void btnOk();

    /**
     * 父页面传入的值，首次使用时从自定义参数反序列化
     */
    protected TagTextFiledData getTagTextFiledData() {
        if (tagTextFiledData == null) {
            Object json = this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_DATA);
            if (json == null || StringUtils.isBlank(json.toString())) {
                throw new KDBizException(ResManager.loadKDString("缺少对话框参数。",
                        "SetValueAbstractDialogPlugin_0", "macc-iba-formplugin"));
            }
            tagTextFiledData = SerializationUtils.fromJsonString(json.toString(), TagTextFiledData.class);
        }
        return tagTextFiledData;
    }

    /**
     * 显示文本超长时截断，并以省略号结尾
     */
    protected String trimText(String text) {
        if (text == null || text.length() <= TEXT_MAX_LENGTH) {
            return text;
        }
        return text.substring(0, TEXT_MAX_LENGTH - ELLIPSIS.length()) + ELLIPSIS;
    }
}
