/*
 * Dispatches the events of the index value tree's custom control: it reads the action code and
 * parameters, runs the matching save, submit or open-index-model action, and sends the result back
 * to the control. The value-tree analysis and value-tree scheme forms use it.
 */
package kd.macc.iba.formplugin.valuetree.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.enums.IndexActionEnum;
import kd.macc.iba.formplugin.valuetree.event.EventAction;
import kd.macc.iba.formplugin.valuetree.event.OpenIndexModelEventAction;
import kd.macc.iba.formplugin.valuetree.event.SaveEventAction;
import kd.macc.iba.formplugin.valuetree.event.SubmitEventAction;
import kd.macc.iba.index.result.ActionEventResult;

/**
 * 指标价值树自定义控件的动作分发：事件参数为 {"action": 动作编码, "params": 动作参数}（也接受 type、data），
 * 按 IndexActionEnum 找到动作执行，结果（不为空时）回发给控件
 */
public class IndexTreeSchema {

    /**
     * Logs each dispatched action code together with its parameter text.
     */
    private static final Log logger = LogFactory.getLog(IndexTreeSchema.class);

    /**
     * A fresh action is built from its supplier on every dispatch, so no action keeps state
     * between events. A code that IndexActionEnum knows but that has no entry here is still
     * rejected as unsupported.
     */
    private static final Map<IndexActionEnum, Supplier<EventAction<?>>> ACTIONS = new EnumMap<>(IndexActionEnum.class);

    static {
        ACTIONS.put(IndexActionEnum.SAVE, SaveEventAction::new);
        ACTIONS.put(IndexActionEnum.SUBMIT, SubmitEventAction::new);
        ACTIONS.put(IndexActionEnum.OPEN_INDEX_MODEL, OpenIndexModelEventAction::new);
    }

    /**
     * The view and control key are fixed when build creates the schema. Each response goes to the
     * control under this key.
     */
    private final IFormView view;
    private final String controlKey;

    private IndexTreeSchema(IFormView view, String controlKey) {
        this.view = view;
        this.controlKey = controlKey;
    }

    public static IndexTreeSchema build(IFormView view, String controlKey) {
        return new IndexTreeSchema(view, controlKey);
    }

    /**
     * 执行前端发来的动作
     *
     * @param eventArgs {"action": "save", "params": {...}}
     * @return 动作结果，动作中止时为 null
     */
    public ActionEventResult executeActionEvent(String eventArgs) {
        JSONObject args = JSON.parseObject(eventArgs);
        // "action" wins over "type" when both keys are present. For example,
        // {"type":"x","action":"save"} resolves the code "save".
        String code = args == null ? null : (args.containsKey("action") ? args.getString("action") : args.getString("type"));
        IndexActionEnum actionEnum = IndexActionEnum.getEnum(code);
        // An unsupported code throws KDBizException with the code in its message. The control then
        // gets no response at all.
        if (actionEnum == null || !ACTIONS.containsKey(actionEnum)) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的指标价值树动作：%s", "IndexTreeSchema_0",
                    "macc-iba-formplugin"), code));
        }
        // "params" wins over "data". A string value is passed on unchanged, and an object or array
        // is serialized back to JSON text. A missing value becomes null, which
        // EventAction.checkParam rejects as empty.
        Object params = args.containsKey("params") ? args.get("params") : args.get("data");
        String paramJson = params == null ? null : (params instanceof String ? (String) params : JSON.toJSONString(params));
        logger.info("[MACC-IBA-IndexTreeSchema] action: {}, params: {}", code, paramJson);
        ActionEventResult result = ACTIONS.get(actionEnum).get().doAction(view, paramJson);
        // Only a non-null result is sent, and only when the control is found in the view. The
        // result is returned to the caller in every case, so the form can still act on it.
        if (result != null) {
            CustomControl control = view.getControl(controlKey);
            if (control != null) {
                FrontMessageHelper.sendResponseToFront(control, code, result);
            }
        }
        return result;
    }

    public IFormView getView() {
        return view;
    }

    public String getControlKey() {
        return controlKey;
    }
}
