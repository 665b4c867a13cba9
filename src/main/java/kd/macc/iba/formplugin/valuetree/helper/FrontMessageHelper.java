/*
 * Sends messages to the index value tree's front-end control: a request with an action and its
 * data, or the response to an action with its success flag, message and data. The value-tree report
 * and IndexTreeSchema use it.
 */
package kd.macc.iba.formplugin.valuetree.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.macc.iba.index.front.FrontEventRequest;
import kd.macc.iba.index.result.ActionEventResult;

/**
 * 向指标价值树前端控件发送数据：请求为 {type: "request", action, data, timestamp}，
 * 动作结果为 {type: "response", action, success, message, data, timestamp}
 */
public class FrontMessageHelper {

    private FrontMessageHelper() {
    }

    public static void sendRequestToFront(CustomControl control, FrontEventRequest request) {
        Map<String, Object> message = new HashMap<>(4);
        message.put("type", "request");
        message.put("action", request.getAction());
        message.put("data", toJson(request.getData()));
        message.put("timestamp", request.getTimestamp());
        control.setData(message);
    }

    public static void sendResponseToFront(CustomControl control, String action, ActionEventResult result) {
        Map<String, Object> message = new HashMap<>(8);
        message.put("type", "response");
        message.put("action", action);
        message.put("success", result.isSuccess());
        message.put("message", result.getMessage());
        message.put("data", toJson(result.getData()));
        message.put("timestamp", System.currentTimeMillis());
        control.setData(message);
    }

    /**
     * 数据以 JSON 文本交给前端，空值字段保留
     */
    private static Object toJson(Object data) {
        if (data == null || data instanceof String) {
            return data;
        }
        return JSON.parse(JSON.toJSONString(data, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
    }
}
