/*
 * Lets the user pick one mulaspect option for an agent index and returns the matching entry of
 * "mulIndexMap" to the caller. The opener passes "mulaspectMap" (label to value), "mulIndexMap"
 * (label to result), "valuetype" and "agentIndexId". afterCreateNewData turns the first map into
 * combo items. On OK, the selected value is decoded into a set of scene ids and validated against
 * the analysis scenes configured on the agent index. The value is then looked up back to its
 * label, and the result for that label is returned before the dialog closes.
 */
package kd.macc.iba.rsa;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.rsa.helper.AgentIndexHelper;
import kd.macc.iba.rsa.model.RiskAnalysisSceneDTO;

public class FasIndexPreviewPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);

        ComboEdit comboEdit = (ComboEdit)this.getControl("mulaspect");
        List<ComboItem> list = new ArrayList<>(10);
        JSONObject mulaspectMapJson = (JSONObject)this.getView().getFormShowParameter().getCustomParam("mulaspectMap");
        for(Map.Entry<String,Object> entry : mulaspectMapJson.entrySet()) {
            // Each map key becomes the caption and its value, as a string, becomes the stored
            // combo value. For example, entry "A" -> "x" shows "A" and stores "x".
            list.add(new ComboItem(new LocaleString(entry.getKey()), entry.getValue().toString()));
        }
        comboEdit.setComboItems(list);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        IDataModel model = this.getModel();
        if ("btnok".equals(control.getKey())) {
            Object mulaspect = model.getValue("mulaspect");
            // The combo value is a Base64-serialised set of scene id strings. The decoded set is
            // used only for validation, and the raw string is what gets matched against the map
            // below.
            Set<String> selectSceneIdSet = (Set<String>) SerializationUtils.deSerializeFromBase64(mulaspect.toString());
            boolean validate = validate(selectSceneIdSet);
            if (!validate) {
                return;
            }
            JSONObject mulaspectMapJson = (JSONObject)this.getView().getFormShowParameter().getCustomParam("mulaspectMap");
            String mulaspectKey = null;
            for(Map.Entry<String,Object> entry : mulaspectMapJson.entrySet()) {
                // Reverse lookup from the selected value to its label, where the first match wins.
                // If nothing matches, the dialog stays open without a message.
                if(mulaspect.equals(entry.getValue())) {
                    mulaspectKey = entry.getKey();
                    break;
                }
            }
            if(mulaspectKey == null) {
                return;
            }

            JSONObject mulIndexMapJson = (JSONObject)this.getView().getFormShowParameter().getCustomParam("mulIndexMap");
            // Sent to the opener through its close callback.
            this.getView().returnDataToParent(mulIndexMapJson.get(mulaspectKey));
            this.getView().close();
        }
    }

    private boolean validate(Set<String> selectSceneIdSet) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String valueType = (String) customParams.get("valuetype");
        Long agentIndexId = (Long) customParams.get("agentIndexId");
        DynamicObject agentIndexDynObj = BusinessDataServiceHelper.loadSingleFromCache(agentIndexId, "iba_agentindex");

        // Value types "00" to "04" are checked against scenes from the agent index's index entry.
        // Any other type is checked against scenes from the derived-index sub-entry for that value
        // type.
        switch (valueType) {
            case "00":
            case "02":
            case "04":
            case "01":
            case "03":
                // 按指标分录校验分析场景
                return checkMulAspectAnalysisScene(agentIndexDynObj, selectSceneIdSet);
            default:
                List<RiskAnalysisSceneDTO> riskAnalysisSceneDTOs = AgentIndexHelper.queryAnalysisSceneFromDeriveIndexSubEntry(agentIndexDynObj.getPkValue(), valueType);
                boolean checkSceneValid = AgentIndexHelper.checkAnalysisSceneValid(selectSceneIdSet, riskAnalysisSceneDTOs);
                if (!checkSceneValid) {
                    getView().showTipNotification(ResManager.loadKDString("指标口径与指标清单中的配置不匹配，请重新选择。", "FasIndexPreviewPlugin_0", "macc-iba-formplugin"));
                    return false;
                }
                return true;
        }
    }

    /**
     * Shows the same mismatch tip as the default branch when the selected scenes fail the check.
     */
    private boolean checkMulAspectAnalysisScene(DynamicObject agentIndexDynObj, Set<String> selectSceneIdSet) {

        List<RiskAnalysisSceneDTO> riskAnalysisSceneDTOList = AgentIndexHelper.queryAnalysisSceneFromIndexEntry(agentIndexDynObj.getPkValue());
        boolean checkValid = AgentIndexHelper.checkAnalysisSceneValid(selectSceneIdSet, riskAnalysisSceneDTOList);
        if (!checkValid) {
            getView().showTipNotification(ResManager.loadKDString("指标口径与指标清单中的配置不匹配，请重新选择。", "FasIndexPreviewPlugin_0", "macc-iba-formplugin"));
            return false;

        }
        return true;
    }
}
