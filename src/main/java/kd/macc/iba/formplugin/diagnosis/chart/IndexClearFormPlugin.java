/*
 * Drives a sidebar form that shows a list of confirmation messages in a custom control and sends
 * the user's answer back to a workflow chat. On binding, the message history comes from
 * DiagnosisLocalCache, or from the iba_sidebar_cache record whose number equals the key if the
 * cache has none. Each message's content is stamped with that key, and the list is pushed to the
 * control together with the iframe settings. When the control raises an event, the submitted
 * messages are saved back to the same record. The first message is then routed to cancel, query or
 * analysis handling, each of which splits the semicolon-separated cachekey and calls
 * IndexTaskWorkflowHelper.chat.
 */
package kd.macc.iba.formplugin.diagnosis.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;
import kd.macc.iba.diagnosis.cache.IndexRedis;
import kd.macc.iba.diagnosis.helper.IndexTaskWorkflowHelper;
import kd.macc.iba.diagnosis.paramclear.ParamVectorNewHandler;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 指标/参数澄清侧边栏表单（已废弃）
 */
@Deprecated
public class IndexClearFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(IndexClearFormPlugin.class);

    private static final String CUSTOMCONTROLAP = "customcontrolap";
    // 指标-消息类型
    private static final String INDICATOR_TYPE = "indicator";
    // 指标查询-消息类型
    private static final String INDICATOR_QUERY_TYPE = "indicator-query";
    // 取消按钮
    private static final String BTN_CANCEL = "cancel";

    @Override
    public void afterBindData(EventObject e) {
        // The control stays hidden until setCustomData has data to give it, so a bind with no
        // history shows nothing.
        this.getView().setVisible(Boolean.FALSE, new String[] { "customcontrolap" });


        String key = (String)this.getView().getFormShowParameter().getCustomParam("key");
        String gaiIframeId = (String)this.getView().getFormShowParameter().getCustomParam("gaiIframeId");
        String gaiIframeHeight = (String)this.getView().getFormShowParameter().getCustomParam("gaiIframeHeight");
        try {
            Object obj = DiagnosisLocalCache.getObject(key);
            // The cache entry is removed as soon as it is read, so a later bind for the same key
            // falls back to the saved sidebar record.
            DiagnosisLocalCache.remove(key);
            log.info("<wf_cwzdfx>--指标/参数澄清表单key：{}；cache：{}", key, obj);


            StopWatch stopWatch = new StopWatch();
            // 本地缓存没有时，从侧边栏缓存单据读取历史消息
            if (Objects.isNull(obj)) {
                stopWatch.start();
                // The record is matched by number equal to the key, and its historyjson_tag holds
                // the JSON saved by customEvent.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("iba_sidebar_cache", new QFilter[]{new QFilter("number", "=", key)});
                obj = dynamicObject.getString("historyjson_tag");
                log.info("<wf_cwzdfx>--侧边栏查询：{}", stopWatch);
                stopWatch.reset();
            }

            if (!Objects.isNull(obj)) {

                // The history must be a JSON array of messages, each with a content object;
                // content.key is what customEvent later reads to find the record to update.
                JSONArray jsonArray = JSONArray.parseArray(String.valueOf(obj));
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    JSONObject content = jsonObject.getJSONObject("content");
                    content.put("key",key);
                }

                // The payload sent to the control has the form {data:[messages],
                // gaiIframeConfig:{gaiIframeId, gaiIframeHeight}}.
                JSONObject data = new JSONObject();
                data.put("data", jsonArray);
                JSONObject gaiIframeConfig = new JSONObject();
                gaiIframeConfig.put("gaiIframeId", gaiIframeId);
                gaiIframeConfig.put("gaiIframeHeight", gaiIframeHeight);

                data.put("gaiIframeConfig", gaiIframeConfig);
                stopWatch.start();
                setCustomData(data);
                log.info("<wf_cwzdfx>--侧边栏发送消息完成：{}", stopWatch);
                stopWatch.reset();
            }
        } catch (Exception ex) {
            // An exception thrown before setCustomData leaves the control hidden.
            log.error("<wf_cwzdfx>--指标/参数澄清表单报错：", ex);
        }

    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        // The event args must be JSON with a type and a msg array, while the event name picks the
        // handler.
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        String type = jsonObject.getString("type");
        JSONArray userContent = jsonObject.getJSONArray("msg");
        log.info("<wf_cwzdfx>--IndexClearFormPlugin customEvent eventName：{}, params：{}", eventName, eventArgs);

        try {
            // Only the first message drives the handling, and its content.key links back to the
            // sidebar record.
            JSONObject userConfirm = userContent.getJSONObject(0);
            String key = userConfirm.getJSONObject("content").getString("key");
            if (StringUtils.isNotEmpty(key)){
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("iba_sidebar_cache", new QFilter[]{new QFilter("number", "=", key)});
                // The whole msg array replaces the stored history, so the next bind replays the
                // user's latest state.
                dynamicObject.set("historyjson_tag",JSON.toJSONString(userContent));
                SaveServiceHelper.update(dynamicObject);
            }

            // The cancel check runs before the event name is looked at, so a cancel wins for any
            // event; event names other than the two below only save history.
            if (BTN_CANCEL.equals(type)) {
                operationCancel(userConfirm);
                return;
            }

            if (INDICATOR_QUERY_TYPE.equals(eventName)) {
                // 指标查询
                indicatorQueryFn(userConfirm);
            } else if (INDICATOR_TYPE.equals(eventName)) {
                // 指标分析
                indicatorFn(userConfirm);
            }

        } catch (Exception e) {
            log.error("IndexClearFormPlugin customEvent error: ", e);
        }

    }

    /**
     * 查询指标结果回调
     * @param userConfirm
     */
    public void indicatorQueryFn(JSONObject userConfirm) {
        // 消息体
        String taskCache = userConfirm.getJSONObject("content").getString("cachekey");
        log.info("<cwzbfx>--IndexClearFormPlugin taskCache：" + taskCache);
        // The cachekey is read by position: segment 0 is the operation type, 1 the chat session
        // id, 3 the run id, and the last the user input. For example, "2;s1;x;r1;hello" gives
        // session s1, run r1 and input hello.
        String[] split = taskCache.split(";");
        String chatSessionId = split[1];
        String thisTimeRunId = split[3];
        String userInput = split[split.length - 1];
        // The confirmed parameters are turned into a JSON array by ParamVectorNewHandler and sent
        // as paramConfirm with confirm=ok.
        JSONArray json = ParamVectorNewHandler.processIndexParam(userConfirm,chatSessionId,null);
        Map<String, String> inputParams = new HashMap<>(8);
        inputParams.put("confirm", "ok");
        inputParams.put("paramConfirm", json.toJSONString());
        IndexTaskWorkflowHelper.chat(chatSessionId, inputParams, userInput,"","");
    }

    public void indicatorFn(JSONObject userConfirm) {


        List<JSONObject> indexInfos = userConfirm.getJSONObject("content").getJSONArray("items").stream().map(v -> (JSONObject) v).collect(Collectors.toList());
        String taskCache = userConfirm.getJSONObject("content").getString("cachekey");
        String[] split = taskCache.split(";");
        String chatSessionId = split[1];
        String userInput = split[split.length - 1];
        String msgtype =  "1";

        JSONArray jsonArray = userConfirm.getJSONObject("content").getJSONArray("items");

        Map<String, String> inputParams = new HashMap<>(8);
        inputParams.put("confirm", "ok");
        // The items array of the confirmed message is passed on unchanged as indexParam.
        inputParams.put("indexParam", jsonArray.toJSONString());
        IndexTaskWorkflowHelper.chat(chatSessionId, inputParams, userInput,"","");
    }

    /**
     * 用户取消确认指标
     * @param userReturn
     */
    public void operationCancel(JSONObject userReturn){
        String taskCache = userReturn.getJSONObject("content").getString("cachekey");
        String[] split = taskCache.split(";");
        String operaType = split[0];
        String chatSessionId = split[1];
        String userInput = split[split.length - 1];
        log.info("<wf_cwzdfx>--operationCancel chatSessionId" + chatSessionId);
        // Session state is dropped from both IndexRedis and the "IndexClear"+session local cache
        // entry before the cancel is sent to the chat.
        IndexRedis.remove(chatSessionId);

        String msg = ResManager.loadKDString("您已选择取消本次查询。如果您有其它问题或需要帮助，请随时提问。", "IndexClearFormPlugin_0", "macc-iba-formplugin", new Object[0]);
        // Operation type "2" selects the analysis-cancel wording; any other type keeps the
        // query-cancel wording.
        if ("2".equals(operaType)) {
            msg = ResManager.loadKDString("您已选择取消本次分析。如果您有其它问题或需要帮助，请随时提问。", "IndexClearFormPlugin_1", "macc-iba-formplugin", new Object[0]);
        }
        DiagnosisLocalCache.remove("IndexClear" + chatSessionId);
        Map<String, String> inputParams = new HashMap<>(8);
        inputParams.put("confirm", "cancel");
        inputParams.put("cancelmsg", msg);
        IndexTaskWorkflowHelper.chat(chatSessionId, inputParams, userInput,"","");
    }

    public void setCustomData(JSONObject data) {
        // The control is made visible before its data is set, which reverses the hiding done in
        // afterBindData.
        this.getView().setVisible(Boolean.TRUE, new String[] { "customcontrolap" });
        CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap");
        customcontrol.setData(data);
    }
}
