/*
 * Shows a sidebar message list in the form's custom control. On binding, the control is hidden,
 * and the cached value for the key passed in the form parameters is read from DiagnosisLocalCache.
 * If a value is present, it is parsed as a JSON array and handed, together with the iframe id and
 * height, to setCustomData, which shows the control.
 */
package kd.macc.iba.formplugin.diagnosis.chart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;

/**
 * 一利五率侧边栏
 */
@Deprecated
public class ProfitNRateFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ProfitNRateFormPlugin.class);

    private static final String CUSTOMCONTROLAP = "customcontrolap";

    @Override
    public void afterBindData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[] { "customcontrolap" });
        String key = (String)this.getView().getFormShowParameter().getCustomParam("key");
        String gaiIframeId = (String)this.getView().getFormShowParameter().getCustomParam("gaiIframeId");
        String gaiIframeHeight = (String)this.getView().getFormShowParameter().getCustomParam("gaiIframeHeight");
        try {
            // The entry is left in the cache, so binding again with the same key shows the same
            // data.
            Object obj = DiagnosisLocalCache.getObject(key);
            log.info("<cwzbfx>--一利五率表单key：{}；cache：{}",key, obj);
            // With no cached value the control stays hidden and no error is logged.
            if (!Objects.isNull(obj)) {

                JSONArray jsonArray = JSONArray.parseArray(String.valueOf(obj));
                JSONObject data = new JSONObject();

                data.put("data", jsonArray);
                JSONObject gaiIframeConfig = new JSONObject();
                gaiIframeConfig.put("gaiIframeId", gaiIframeId);
                gaiIframeConfig.put("gaiIframeHeight", gaiIframeHeight);
                // The payload sent to the control is {data:[messages],
                // gaiIframeConfig:{gaiIframeId, gaiIframeHeight}}.
                data.put("gaiIframeConfig", gaiIframeConfig);

                setCustomData(data);
            }
        } catch (Exception ex) {
            // Any parse or control failure is logged, and the form stays open with the control
            // hidden unless it was already shown.
            log.error("一利五率表单报错：", ex);
        }

    }

    public void setCustomData(JSONObject data) {
        this.getView().setVisible(Boolean.TRUE, new String[] { "customcontrolap" });
        CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap");
        customcontrol.setData(data);
    }
}
