/*
 * The condition an elementary index puts on its source model's data: the formula JSON kept in
 * the index's dimensioncondition_tag (written by the condition editor), with its expression and
 * its filter condition over the model's entity.
 */
package kd.macc.iba.faf.bservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

public class BusinessCRCondition {

    private final String json;
    private final String entityNumber;
    private JSONObject formula;

    public BusinessCRCondition(String json, String entityNumber) {
        this.json = json;
        this.entityNumber = entityNumber;
    }

    private JSONObject getFormula() {
        if (formula == null) {
            formula = StringUtils.isBlank(json) ? new JSONObject() : JSON.parseObject(json);
        }
        return formula;
    }

    public String getExpression() {
        return getFormula().getString("expression");
    }

    /**
     * The filter condition as a QFilter over the model's entity, or null when there is none.
     */
    public QFilter getConditionQFilter() {
        JSONObject condition = getFormula().getJSONObject("filterCondition");
        if (condition == null || condition.isEmpty() || StringUtils.isBlank(entityNumber)) {
            return null;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(condition.toJSONString(), FilterCondition.class);
        if (filterCondition == null || filterCondition.getFilterRow() == null || filterCondition.getFilterRow().isEmpty()) {
            return null;
        }
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition);
        builder.buildFilter(false);
        return builder.getQFilter();
    }
}
