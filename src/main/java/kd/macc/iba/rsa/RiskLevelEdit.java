/*
 * Edit plugin for risk levels that locks application-range options already in use. After binding,
 * it rebuilds the apprange multi-select from two fixed options, each tied to one entity. An option
 * is disabled when it is selected and the risk level is referenced by that option's entity, so a
 * range still in use cannot be removed. Nothing changes when apprange is null or empty.
 */
package kd.macc.iba.rsa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

import org.apache.commons.lang3.StringUtils;

public class RiskLevelEdit extends AbstractFormPlugin {

    /**
     * Option value to caption; this map and the next share the keys 0 and 1.
     */
    private final HashMap<String, String> appRangeMap = new HashMap(8);
    /**
     * Option value to the entity whose references lock that option.
     */
    private final HashMap<String, String> appRangeEntityMap = new HashMap(8);

    public RiskLevelEdit() {
        appRangeMap.put("0", ResManager.loadKDString("风险", "RiskLevelEdit_0", "data-rsa-formplugin", new Object[0]));
        appRangeMap.put("1", ResManager.loadKDString("风险预警", "RiskLevelEdit_1", "data-rsa-formplugin", new Object[0]));

        appRangeEntityMap.put("0", "iba_risk");
        appRangeEntityMap.put("1", "iba_riskevent");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        if (getModel().getValue("apprange") == null || StringUtils.isEmpty(getModel().getValue("apprange").toString())) {
            return;
        }
        MulComboEdit mulComboEdit = this.getControl("apprange");
        // 设置风险等级应用范围
        List<ComboItem> appRanges = this.createComboitemList(getModel().getValue("apprange").toString());
        // The control's items are replaced, so captions and disabled states come only from the
        // list built below.
        mulComboEdit.setComboItems(appRanges);
    }

    /**
     * 创建风险等级应用范围
     */
    private List<ComboItem> createComboitemList(String appRange) {

        BasedataEntityType rsaRisklevel = (BasedataEntityType) EntityMetadataCache
                .getDataEntityType("iba_risklevel");
        // 获取所有被引用的实体
        List<BaseDataRefenceKey> referenceList = BaseDataRefrenceHelper.getAllRefs(rsaRisklevel,
                getModel().getValue("id"));

        // Keeps only references coming from the two entities in appRangeEntityMap; repeated
        // references collapse in the set.
        Set<String> referenceSet = referenceList.stream()
                .filter(v -> v.getRefEntityKey().equals("iba_risk") || v.getRefEntityKey().equals("iba_riskevent"))
                .map(BaseDataRefenceKey::getRefEntityKey)
                .collect(Collectors.toSet());

        // 已选择的应用范围
        List<String> rangeList = Arrays.asList(appRange.split(","));

        List<ComboItem> comboItemList = new ArrayList(8);
        ComboItem comboItem;
        // HashMap iteration order decides the order of the options in the control.
        for (Map.Entry<String, String> entry : appRangeMap.entrySet()) {
            comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(entry.getValue()));
            comboItem.setValue(entry.getKey());

            // 已选择且已被引用
            if (rangeList.contains(entry.getKey()) && referenceSet.contains(appRangeEntityMap.get(entry.getKey()))) {
                // For example, with apprange "0,1" and references only from iba_risk, option 0 is
                // disabled and option 1 stays editable.
                comboItem.setDisable(true);
            }
            comboItemList.add(comboItem);
        }
        return comboItemList;
    }
}
