/*
 * Small view helper that changes the caption of a control (a panel or a field) at run time.
 * IBAIndexEdit uses it.
 */
package kd.macc.iba.system.index;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/**
 * 表单视图的小工具：运行时改控件的显示名称
 */
public class FAFViewUitl {

    private FAFViewUitl() {
    }

    /**
     * 把控件（面板、字段）的标题改为 name
     */
    public static void updateName(IFormView view, String key, String name) {
        Map<String, Object> metadata = new HashMap<>(1);
        metadata.put("name", new LocaleString(name));
        view.updateControlMetadata(key, metadata);
    }
}
