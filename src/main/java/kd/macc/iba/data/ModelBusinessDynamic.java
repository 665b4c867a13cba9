/*
 * Business view of a model record whose data lives in a generated table (an index model,
 * iba_indexmodel): the table entity (tablenumber) and its query view (tablenumberview), the
 * necessary dimensions (necessity code "0" org, "1" period -> the dimension's field in the table),
 * and the check of an advanced filter set on the table: every condition row must compare with "="
 * against one member value, and rows may only be joined with "and".
 */
package kd.macc.iba.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ModelBusinessDynamic {

    public static final String ENTITY = "iba_indexmodel";
    public static final String ENTRY_DIMENSION = "dimensionentry";
    public static final String F_NECESSITY = "necessity_dim";
    /** 过滤行之间的“并且” */
    private static final String LOGIC_AND = "0";

    private final DynamicObject dynamic;

    /**
     * The constructor does not check for null. create is the path that guarantees a non-null
     * record, and every accessor here dereferences dynamic.
     */
    protected ModelBusinessDynamic(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    /**
     * 包装模型数据；传入主键时按主键加载指标模型
     */
    public static ModelBusinessDynamic create(Object pkOrDynamic) {
        // A DynamicObject argument is wrapped as is, without reloading. Null stays null and
        // reaches the exception. Any other value is used as a primary key of iba_indexmodel and
        // read through the cache, so an unknown key also ends in the exception.
        DynamicObject dy = pkOrDynamic instanceof DynamicObject ? (DynamicObject) pkOrDynamic
                : (pkOrDynamic == null ? null : BusinessDataServiceHelper.loadSingleFromCache(pkOrDynamic, ENTITY));
        if (dy == null) {
            throw new KDBizException(ResManager.loadKDString("模型不存在，可能已被删除。", "ModelBusinessDynamic_0", "macc-iba-common"));
        }
        return new ModelBusinessDynamic(dy);
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public Object getPkValue() {
        return dynamic.getPkValue();
    }

    public String getNumber() {
        return dynamic.getString("number");
    }

    public String getName() {
        return dynamic.getString("name");
    }

    /** 数据表实体编码，未建表时为空 */
    public String getTableNumber() {
        return dynamic.getString("tablenumber");
    }

    /** 数据表查询视图编码，未建表时为空 */
    public String getTableNumberView() {
        return dynamic.getString("tablenumberview");
    }

    /**
     * 必要维度：必要性编码（"0" 组织、"1" 期间）-> 维度在数据表中的字段（维度编码）
     */
    public Map<String, String> getNecessaryDim() {
        // LinkedHashMap keeps the order of the dimension entry, so "0" comes before "1" only if
        // the org row comes first in the model.
        Map<String, String> necessaryDim = new LinkedHashMap<>(4);
        DynamicObjectCollection rows = dynamic.getDynamicObjectCollection(ENTRY_DIMENSION);
        // A record loaded without the dimension entry gives an empty map instead of failing.
        if (rows == null) {
            return necessaryDim;
        }
        for (DynamicObject row : rows) {
            String necessity = row.getString(F_NECESSITY);
            DynamicObject dimension = row.getDynamicObject("dimension");
            // Rows with a blank necessity (ordinary dimensions) or no dimension are skipped, and
            // the first row per code wins. For example, rows (org,"0"), (period,"1") and
            // (product,"") give {"0"->org number, "1"->period number}.
            if (StringUtils.isNotBlank(necessity) && dimension != null && !necessaryDim.containsKey(necessity)) {
                necessaryDim.put(necessity, dimension.getString("number"));
            }
        }
        return necessaryDim;
    }

    /**
     * 按过滤控件的条件构建数据表的过滤；singleValue 时要求每行为“等于”单个成员、行间只用“并且”，
     * 不满足时返回 null
     */
    public FilterBuilder buildAndValidateFilter(FilterGrid filterGrid, boolean singleValue) {
        // The grid may have no condition at all. An empty condition has no rows, so it passes the
        // single-value check and yields a builder with no restriction.
        FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
        if (condition == null) {
            condition = new FilterCondition();
        }
        // Validation runs before any metadata lookup, so a rejected condition returns null without
        // touching the table's entity type.
        if (singleValue && !isSingleValueAndCondition(condition)) {
            return null;
        }
        // The filter is built against the data table entity (tablenumber), not the query view.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(getTableNumber());
        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
        filterBuilder.buildFilter(false);
        // The builder is returned rather than its QFilter, so the caller reads the built filter
        // from it.
        return filterBuilder;
    }

    private static boolean isSingleValueAndCondition(FilterCondition condition) {
        List<SimpleFilterRow> rows = condition.getFilterRow();
        // An index loop is used because the join logic is checked on every row except the last.
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (!CompareTypeEnum.EQUAL.getId().equals(row.getCompareType())) {
                return false;
            }
            // Base-data rows carry their chosen members in baseDataIds, and other rows carry them
            // in value. Whichever list is used must hold exactly one entry, so a row selecting two
            // members is rejected.
            List<FilterValue> values = row.getBaseDataIds() != null && !row.getBaseDataIds().isEmpty()
                    ? row.getBaseDataIds() : row.getValue();
            if (values == null || values.size() != 1) {
                return false;
            }
            // Any bracket could group rows into an or-expression, so a bracket on any row rejects
            // the whole condition.
            if (StringUtils.isNotBlank(row.getLeftBracket()) || StringUtils.isNotBlank(row.getRightBracket())) {
                return false;
            }
            // The last row's logic is ignored because nothing follows it. A blank logic, "0" or
            // "and" (any case) is accepted. For example, rows A(logic "0"), B(logic "1"), C fail
            // at B.
            if (i < rows.size() - 1 && StringUtils.isNotBlank(row.getLogic()) && !LOGIC_AND.equals(row.getLogic())
                    && !"and".equalsIgnoreCase(row.getLogic())) {
                return false;
            }
        }
        return true;
    }
}
