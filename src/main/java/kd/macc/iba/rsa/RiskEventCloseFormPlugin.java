/*
 * Returns the entered close explanation and the pkid show parameter to the parent as a map, then
 * closes. Nothing is checked here, so an empty explanation is passed on as it is.
 */
package kd.macc.iba.rsa;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 风险事件关闭弹框，将填写的关闭说明返回给父窗口
 */
public class RiskEventCloseFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }
    @Override
    public void click(EventObject evt) {
        // Only btnok is registered, so every click handled here comes from that button.
        String key = ((Control)evt.getSource()).getKey();
        if("btnok".equals(key))
        {
            returnData();
        }
    }
    //将返回数据给父窗口
    protected void returnData() {
        IFormView view = this.getView();
        Map<String,Object> para = new HashMap<String,Object>();
        //将界面填写的关闭说明填写到对应的字段映射中
        para.put("closeexplain",this.getModel().getValue("closeexplain"));
        //获取风险事件的单据Id
        para.put("pkid",view.getFormShowParameter().getCustomParam("pkid"));
        //关闭弹框时将值返回给父窗口
        this.getView().returnDataToParent(para);
        this.getView().close();
    }
}
