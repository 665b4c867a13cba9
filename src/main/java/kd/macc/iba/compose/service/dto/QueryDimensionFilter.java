/*
 * One dimension filter sent by the diagnosis page's front end: the dimension's id, number and name,
 * the filter type and the selected values. init loads the dimension's source entity and
 * getFilterValues turns the selections into member values (primary keys for base data).
 */
package kd.macc.iba.compose.service.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.qfilter.ValueNameDTO;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * 前端的一个维度筛选：param（dimId、dimNumber、dimName）、类型与选中值。
 * init 按维度加载来源实体，getFilterValues 把选中值转为维度成员的取值（基础资料为主键）。
 */
public class QueryDimensionFilter implements Serializable {

    /**
     * Fixed serial version for this Serializable filter, which is built from the front end's
     * request.
     */
    private static final long serialVersionUID = 1L;

    private Map<String, String> param = new HashMap<>(4);
    private String type;
    private List<ValueNameDTO> selectedValues = new ArrayList<>(0);
    /**
     * Set only by init, never by a setter, so a filter that init has not run on has a null dimId.
     */
    private Long dimId;
    /**
     * Null until init runs. While it is null, getFilterValues passes every selection through as
     * its raw string.
     */
    private String srcEntityNum;

    /**
     * 按维度主键加载维度信息
     */
    public void init(long dimId) {
        Dimension dimension = new Dimension(dimId);
        // The dimension is built from the key before the fields are assigned, so srcEntityNum
        // holds whatever the Dimension reports for that key.
        this.dimId = dimId;
        this.srcEntityNum = dimension.getSrcEntityNum();
    }

    /**
     * 选中值转为成员取值：有来源实体时，数字按主键、其他按编码查主键；否则为原值
     */
    public Object[] getFilterValues() {
        List<Object> values = new ArrayList<>(selectedValues.size());
        for (ValueNameDTO selected : selectedValues) {
            String value = selected.getValue();
            // Blank selections are dropped. A filter whose values are all blank therefore returns
            // an empty array even though hasSelected is true.
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (srcEntityNum == null) {
                values.add(value);
            } else if (value.matches("-?\\d+")) {
                values.add(Long.parseLong(value));
            } else {
                // Any other value, for example "A01", is treated as the member's number and looked
                // up in the source entity through the cache. A number with no match is skipped
                // silently.
                DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(srcEntityNum,
                        new QFilter[]{new QFilter("number", "=", value)});
                if (member != null) {
                    values.add(member.getPkValue());
                }
            }
        }
        // The array mixes types by case: Strings when there is no source entity, otherwise Longs
        // or the loaded members' primary key values.
        return values.toArray();
    }

    public boolean hasSelected() {
        // Checks for null because setParam-style callers could set the list directly on a
        // subclass. The setter here never stores null.
        return selectedValues != null && !selectedValues.isEmpty();
    }

    public Map<String, String> getParam() {
        return param;
    }

    public void setParam(Map<String, String> param) {
        this.param = param;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ValueNameDTO> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(List<ValueNameDTO> selectedValues) {
        this.selectedValues = selectedValues == null ? new ArrayList<>(0) : selectedValues;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getSrcEntityNum() {
        return srcEntityNum;
    }
}
