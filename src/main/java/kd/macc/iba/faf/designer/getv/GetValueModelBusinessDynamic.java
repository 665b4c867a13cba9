/*
 * A get-value model (entity iba_getvaluemodel) of an analysis system (system): where its data
 * comes from (sourcedatatype: source bills, a light-modeling metric model named in
 * qingindexmodelv, or a ChatBI dataset kept as JSON in datasetv), its dimensions
 * (entryentitydimension, org and period marked in necessitydim), its measures
 * (entryentitymeasure) and the data table it fills (tablenumberview, once created).
 */
package kd.macc.iba.faf.designer.getv;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.getv.SourceDataTypeEnum;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;

public class GetValueModelBusinessDynamic extends BusinessDynamic implements IndexSourceModel {

    public static final String ENTITY = "iba_getvaluemodel";

    protected GetValueModelBusinessDynamic(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * Wraps a get-value model record, or loads the get-value model of that id.
     */
    public static GetValueModelBusinessDynamic create(Object pkOrDynamic) {
        DynamicObject dy = load(pkOrDynamic, ENTITY);
        if (dy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("获值模型（%s）不存在。", "GetValueModelBusinessDynamic_0",
                    "macc-iba-formplugin"), pkOrDynamic));
        }
        return new GetValueModelBusinessDynamic(dy);
    }

    @Override
    public String getModelType() {
        return MODELTYPE_GETVALUE;
    }

    public SourceDataTypeEnum getSourceDataTypeEnum() {
        return SourceDataTypeEnum.getEnum(dynamic.getString("sourcedatatype"));
    }

    /**
     * Number of the light-modeling metric model the data comes from.
     */
    public String getQingModelNumber() {
        return dynamic.getString("qingindexmodelv");
    }

    /**
     * The ChatBI dataset the data comes from (its "id" and the rest of its JSON), empty when none.
     */
    public Map<String, Object> getSourceDataset() {
        String json = dynamic.getString("datasetv");
        if (StringUtils.isBlank(json)) {
            return Collections.emptyMap();
        }
        Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
        return map == null ? Collections.<String, Object>emptyMap() : map;
    }

    /**
     * The data table: the created one, else the number set for it.
     */
    public String getTableNumber() {
        String view = getEntitynumber();
        if (view != null) {
            return view;
        }
        String number = dynamic.containsProperty("tablenumber") ? dynamic.getString("tablenumber") : null;
        return StringUtils.isBlank(number) ? null : number.trim();
    }

    public boolean exsitTable() {
        return getEntitynumber() != null;
    }

    /**
     * Refuses a model whose data table is not created yet.
     */
    public void validToUse() {
        if (!exsitTable()) {
            throw new KDBizException(String.format(ResManager.loadKDString("获值模型“%s”还未创建数据表，请先创建数据表。", "GetValueModelBusinessDynamic_1",
                    "macc-iba-formplugin"), getName()));
        }
    }
}
