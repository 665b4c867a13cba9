/*
 * Base of the actions the index value tree's front-end control asks for (save, submit, open index
 * model): it parses the JSON parameters into the action's parameter type, checks them, and only
 * then runs the action. IndexTreeSchema dispatches to its subclasses.
 */
package kd.macc.iba.formplugin.valuetree.event;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.macc.iba.enums.IndexActionEnum;
import kd.macc.iba.index.result.ActionEventResult;

/**
 * 指标价值树前端动作：参数由 JSON 转为动作的参数类型，先校验再执行
 *
 * @param <T> 参数类型
 */
public abstract class EventAction<T> {

    private final IndexActionEnum action;

    protected EventAction(IndexActionEnum action) {
        this.action = action;
    }

    public IndexActionEnum getAction() {
        return action;
    }

    /**
     * 参数校验，参数为空时失败
     */
    ActionEventResult checkParam(T param) {
        if (param == null) {
            return ActionEventResult.fail(ResManager.loadKDString("参数不能为空。", "EventAction_0", "macc-iba-formplugin"));
        }
        return ActionEventResult.success(null);
    }

    abstract ActionEventResult execute(IFormView view, T param);

    /**
     * 解析参数、校验并执行；校验失败返回校验结果
     */
    public ActionEventResult doAction(IFormView view, String paramJson) {
        T param = paramJson == null || paramJson.trim().isEmpty() ? null : JSON.parseObject(paramJson, paramType());
        ActionEventResult checkResult = checkParam(param);
        if (checkResult != null && !checkResult.isSuccess()) {
            return checkResult;
        }
        return execute(view, param);
    }

    private Type paramType() {
        Type superType = getClass().getGenericSuperclass();
        while (!(superType instanceof ParameterizedType)) {
            superType = ((Class<?>) superType).getGenericSuperclass();
        }
        return ((ParameterizedType) superType).getActualTypeArguments()[0];
    }
}
