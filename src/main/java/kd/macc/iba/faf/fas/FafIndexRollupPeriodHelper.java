/*
 * Rolls an analysis period up by the index's accumulation scene (current period, quarter to date,
 * year to date or the last twelve periods) and finds the previous period and the same period of
 * last year, skipping adjustment periods. Index calculation uses it for accumulated values and for
 * the base periods of year-on-year and period-on-period comparisons.
 */
package kd.macc.iba.faf.fas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 指标卷算与期间推移
 * <p>
 * 卷算：按指标口径（分析场景编码）把一个分析期间展开为参与累计的分析期间，
 * 如本年累计把 2024 年 3 期展开为 2024 年 1~3 期。口径编码：
 * "01"/month 当期，"02"/quarter 本季累计，"03"/year 本年累计，"04"/rolling 近十二期。
 * </p>
 * <p>
 * 推移：同比、环比取基期时，按期间年度（periodyear）和期间号（periodnumber）找上期和上年同期，
 * 调整期不参与。会计期间（bd_period）和分析期间（iba_analysisperiod）都按此处理。
 * </p>
 */
public class FafIndexRollupPeriodHelper {

    public static final String ANALYSIS_PERIOD = "iba_analysisperiod";
    public static final String BD_PERIOD = "bd_period";

    /**
     * Canonical scene codes: normalizeScene maps each accepted alias onto one of these four, and
     * rollup compares only against them.
     */
    public static final String SCENE_CURRENT = "01";
    public static final String SCENE_QUARTER = "02";
    public static final String SCENE_YEAR = "03";
    public static final String SCENE_ROLLING = "04";

    /**
     * Every period query selects these fields; sorting, rollup and the year and period lookups all
     * read periodyear and periodnumber from them.
     */
    private static final String PERIOD_FIELDS = "id,number,name,periodyear,periodnumber";

    private FafIndexRollupPeriodHelper() {
    }

    /**
     * 按口径展开分析期间，返回参与累计的分析期间（按年度、期间号排序，去重）
     *
     * @param sceneType 指标口径编码
     * @param periodIds 一个分析期间主键（Long、Integer、String），或其数组、集合
     */
    public static DynamicObjectCollection transformAnalysisPeriod(String sceneType, Object periodIds) {
        // The scene is checked before any query, so an unsupported scene throws even when no
        // period id is given.
        String scene = normalizeScene(sceneType);
        List<DynamicObject> periods = loadPeriods(ANALYSIS_PERIOD);
        Set<Long> ids = new LinkedHashSet<>();
        for (Object periodId : toList(periodIds)) {
            Long id = toLong(periodId);
            // Null, blank, unparseable and zero ids are skipped silently, while a well-formed id
            // that is not among the non-adjustment periods throws below.
            if (id == null || id == 0L) {
                continue;
            }
            int index = indexOf(periods, id);
            if (index < 0) {
                throw new KDBizException(new ErrorCode("invalid params", String.format(ResManager.loadKDString(
                        "分析期间（%s）不存在。", "FafIndexRollupPeriodHelper_0", "macc-iba-common"), periodId)));
            }
            // Several input periods may expand to overlapping ranges; the LinkedHashSet keeps each
            // id once.
            for (DynamicObject period : rollup(scene, periods, index)) {
                ids.add(period.getLong("id"));
            }
        }
        if (ids.isEmpty()) {
            // With nothing to return, a query filtered on id 0 still hands the caller a collection
            // with the same fields instead of null.
            return QueryServiceHelper.query(ANALYSIS_PERIOD, PERIOD_FIELDS, new QFilter[]{new QFilter("id", "=", 0L)});
        }
        return QueryServiceHelper.query(ANALYSIS_PERIOD, PERIOD_FIELDS,
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(ids))}, "periodyear,periodnumber");
    }

    /**
     * 按口径展开后的分析期间主键
     */
    public static Set<Long> rollupPeriodIds(String sceneType, Object periodId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject period : transformAnalysisPeriod(sceneType, periodId)) {
            ids.add(period.getLong("id"));
        }
        return ids;
    }

    /**
     * 上期：同一期间实体中排在本期之前的一期，没有时为 null
     */
    public static Long getPreviousPeriodId(String periodEntity, Object periodId) {
        // An adjustment period is not in the loaded list, so asking for its previous period
        // returns null.
        List<DynamicObject> periods = loadPeriods(periodEntity);
        int index = indexOf(periods, toLong(periodId));
        // The list is ordered across years, so the first period of a year gets the last
        // non-adjustment period of the year before; index 0 or an unknown id gives null.
        return index > 0 ? Long.valueOf(periods.get(index - 1).getLong("id")) : null;
    }

    /**
     * 上年同期：上一年度中期间号相同的一期，没有时为 null
     */
    public static Long getLastYearPeriodId(String periodEntity, Object periodId) {
        List<DynamicObject> periods = loadPeriods(periodEntity);
        int index = indexOf(periods, toLong(periodId));
        if (index < 0) {
            return null;
        }
        DynamicObject period = periods.get(index);
        // The match goes by period number, so last year needs a period with that same number;
        // otherwise the result is null.
        int year = period.getInt("periodyear") - 1;
        int number = period.getInt("periodnumber");
        for (DynamicObject other : periods) {
            if (other.getInt("periodyear") == year && other.getInt("periodnumber") == number) {
                return other.getLong("id");
            }
        }
        return null;
    }

    private static String normalizeScene(String sceneType) {
        // The value is trimmed and lower-cased with a fixed locale so aliases such as " YTD "
        // match; null becomes an empty string and falls to the error, which quotes the value as
        // passed.
        String scene = sceneType == null ? "" : sceneType.trim().toLowerCase(Locale.ENGLISH);
        switch (scene) {
            case SCENE_CURRENT:
            case "month":
            case "current":
                return SCENE_CURRENT;
            case SCENE_QUARTER:
            case "quarter":
            case "qtd":
                return SCENE_QUARTER;
            case SCENE_YEAR:
            case "year":
            case "ytd":
                return SCENE_YEAR;
            case SCENE_ROLLING:
            case "rolling":
            case "ttm":
                return SCENE_ROLLING;
            default:
                throw new KDBizException(new ErrorCode("invalid params", String.format(ResManager.loadKDString(
                        "指标口径“%s”不支持卷算。", "FafIndexRollupPeriodHelper_1", "macc-iba-common"), sceneType)));
        }
    }

    private static List<DynamicObject> rollup(String scene, List<DynamicObject> periods, int index) {
        DynamicObject period = periods.get(index);
        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        List<DynamicObject> result = new ArrayList<>();
        if (SCENE_CURRENT.equals(scene)) {
            result.add(period);
        } else if (SCENE_ROLLING.equals(scene)) {
            // Takes up to twelve consecutive entries ending at the given one, across year
            // boundaries. With index 20 that is entries 9 to 20; with index 5 only entries 0 to 5,
            // six periods.
            for (int i = Math.max(0, index - 11); i <= index; i++) {
                result.add(periods.get(i));
            }
        } else {
            // Quarter start for period 5: ((5 - 1) / 3) * 3 + 1 = 4, so periods 4 and 5 are
            // summed; year to date starts at 1.
            int first = SCENE_YEAR.equals(scene) ? 1 : ((number - 1) / 3) * 3 + 1;
            for (DynamicObject other : periods) {
                int otherNumber = other.getInt("periodnumber");
                // This selects by period number within the same year, so a number missing from the
                // list is simply not included.
                if (other.getInt("periodyear") == year && otherNumber >= first && otherNumber <= number) {
                    result.add(other);
                }
            }
        }
        return result;
    }

    /**
     * 期间实体的全部非调整期，按年度、期间号排序
     */
    private static List<DynamicObject> loadPeriods(String periodEntity) {
        DynamicObjectCollection rows = QueryServiceHelper.query(periodEntity, PERIOD_FIELDS, null);
        List<DynamicObject> periods = new ArrayList<>(rows.size());
        List<Object> adjustIds = new ArrayList<>();
        // The adjustment flag is named isadjustperiod on the accounting period entity and isadjust
        // on the analysis period entity.
        String adjustField = BD_PERIOD.equals(periodEntity) ? "isadjustperiod" : "isadjust";
        // A second query fetches the ids flagged as adjustment periods; rows with those ids are
        // left out of the list below.
        for (DynamicObject row : QueryServiceHelper.query(periodEntity, "id", new QFilter[]{new QFilter(adjustField, "=", Boolean.TRUE)})) {
            adjustIds.add(row.getLong("id"));
        }
        for (DynamicObject row : rows) {
            if (!adjustIds.contains(row.getLong("id"))) {
                periods.add(row);
            }
        }
        // Ordering by year then period number is what lets rolling and previous-period lookups
        // step by list position.
        periods.sort(Comparator.comparingInt((DynamicObject dy) -> dy.getInt("periodyear"))
                .thenComparingInt(dy -> dy.getInt("periodnumber")));
        return periods;
    }

    private static int indexOf(List<DynamicObject> periods, Long id) {
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < periods.size(); i++) {
            // The boxed argument is unboxed here, so ids compare by value.
            if (periods.get(i).getLong("id") == id) {
                return i;
            }
        }
        return -1;
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                list.add(item);
            }
        } else if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    static Long toLong(Object value) {
        // A DynamicObject stands for its primary key, so callers may pass a loaded period row as
        // well as an id.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return null;
        }
        // Text such as " 1024 " becomes 1024; anything that is not a whole number yields null
        // instead of an exception.
        try {
            return Long.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
