/*
 * What one data fetch into an analysis model covers: the orgs, the time type (TimeTypeEnum: a
 * period or a date range), the periods (ids of the period base data named) or the dates (start
 * inclusive, end exclusive), the numbers of the model's org and period dimensions, how the task
 * was started (TaskExecTypeEnum) and whether it overrides a running fetch or existing data.
 */
package kd.macc.iba.faf.dto;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.enums.TimeTypeEnum;
import kd.macc.iba.faf.management.enums.TaskExecTypeEnum;

public class DataExtractingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as an insertion-ordered set, so duplicate org ids collapse while the given order is
     * kept.
     */
    private Set<Long> orgIds;
    private String timeType;
    private Date startDate;
    private Date endDate;
    private String periodBaseData;
    private Set<Long> periodIds;
    private String orgDimNumber;
    private String periodDimNumber;
    /**
     * Defaults to a manual start. parseSyncDataParam switches it to a scheduled start.
     */
    private String taskExecType = TaskExecTypeEnum.MANUAL.getCode();
    private boolean force;

    public DataExtractingDTO(Set<Long> orgIds, String timeType, Date startDate, Date endDate, String periodBaseData,
            Set<Long> periodIds, String orgDimNumber, String periodDimNumber) {
        // Both sets are copied into new LinkedHashSets. A null set becomes an empty one, and later
        // changes to the caller's set do not reach this object.
        this.orgIds = orgIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(orgIds);
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodBaseData = periodBaseData;
        this.periodIds = periodIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(periodIds);
        this.orgDimNumber = orgDimNumber;
        this.periodDimNumber = periodDimNumber;
    }

    /**
     * The fetch a scheduled sync parameter (iba_syncdataparam) stands for: its model, orgs and time
     * type, for the current period of its period base data (the one whose begin and end dates hold
     * today), or for today when it counts by date. A scheduled fetch.
     */
    public static DataExtractingDTO parseSyncDataParam(DynamicObject syncDataParam) {
        // Each org row's fbasedataid may be a loaded record or a bare id. The pk or id goes
        // through String.valueOf and Long.valueOf, so an id of any numeric type gives the same
        // Long. Rows without an id are skipped.
        Set<Long> orgIds = new LinkedHashSet<>();
        DynamicObjectCollection orgs = syncDataParam.getDynamicObjectCollection("org");
        if (orgs != null) {
            for (DynamicObject org : orgs) {
                Object ref = org.get("fbasedataid");
                Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
                if (id != null) {
                    orgIds.add(Long.valueOf(String.valueOf(id)));
                }
            }
        }
        // create throws when the model does not exist, so a parameter with no valid model never
        // yields a DTO.
        ModelBusinessDynamic model = ModelBusinessDynamic.create(syncDataParam.get("model"));
        Dimension orgDim = model.getOrgDimension();
        Dimension periodDim = model.getPeriodDimension();
        // Either number stays null when the model lacks that dimension. The DTO is still built.
        String orgDimNumber = orgDim == null ? null : orgDim.getNumber();
        String periodDimNumber = periodDim == null ? null : periodDim.getNumber();
        String timeType = syncDataParam.getString("timetype");
        // Today is taken at midnight in the default time zone. Both the date range and the period
        // lookup compare against it.
        Date today = dayStart(new Date(), 0);
        Date startDate = null;
        Date endDate = null;
        String periodBaseData = null;
        Set<Long> periodIds = null;
        // For a date fetch the range is [today, tomorrow). For example, a run at 15:40 covers
        // 00:00 today up to, but not including, 00:00 tomorrow.
        if (TimeTypeEnum.DATE.getCode().equals(timeType)) {
            startDate = today;
            endDate = dayStart(today, 1);
        } else if (TimeTypeEnum.PERIOD.getCode().equals(timeType)) {
            periodBaseData = syncDataParam.getString("periodbasedata");
            // The current period is the period base data record whose begindate is on or before
            // today and whose enddate is on or after today. When none matches, the fetch is
            // refused.
            DynamicObject period = QueryServiceHelper.queryOne(periodBaseData, "id", new QFilter[]{
                new QFilter("begindate", "<=", today), new QFilter("enddate", ">=", today)});
            if (period == null) {
                throw new KDBizException(ResManager.loadKDString("找不到当前日期所在的期间。", "DataExtractingDTO_0", "macc-iba-formplugin"));
            }
            // With any other time type, periodIds stays null and the constructor turns it into an
            // empty set. This singleton is likewise copied into a modifiable set.
            periodIds = Collections.singleton(period.getLong("id"));
        }
        DataExtractingDTO dto = new DataExtractingDTO(orgIds, timeType, startDate, endDate, periodBaseData, periodIds,
                orgDimNumber, periodDimNumber);
        dto.setTaskExecType(TaskExecTypeEnum.SCHEDULE.getCode());
        return dto;
    }

    /**
     * The time fields are zeroed before the days are added. Calendar.add carries across month and
     * year ends, so 31 Jan plus one day gives 1 Feb at 00:00.
     */
    private static Date dayStart(Date date, int addDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, addDays);
        return calendar.getTime();
    }

    /**
     * The getters return the DTO's own sets, not copies, so changes made through them alter this
     * fetch.
     */
    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public String getTimeType() {
        return timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getPeriodBaseData() {
        return periodBaseData;
    }

    public Set<Long> getPeriodIds() {
        return periodIds;
    }

    public String getOrgDimNumber() {
        return orgDimNumber;
    }

    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
