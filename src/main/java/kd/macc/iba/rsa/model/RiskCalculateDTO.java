/*
 * One calculation unit of a risk scan: a risk check item in one organisation for one period kind
 * and its period, with the risks that carry the item when the scan is by risk. RiskCheckHelper
 * builds the units and the risk calculation task runs them.
 */
package kd.macc.iba.rsa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 风险扫描的一个计算单元：一个风险检查项在一个组织、一个执行时间类型及其期间下的计算。
 * 按风险扫描时，riskIds 是该组织下挂了这个检查项的风险单；按检查项扫描时为空。
 */
public class RiskCalculateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long riskItemId;
    private Long orgId;
    /** 执行时间类型，TimeTypeEnum 的 code */
    private String timeType;
    /** 会计期间或分析期间的 id，随 timeType */
    private Long periodId;
    private List<Long> riskIds = new ArrayList<>(2);

    public RiskCalculateDTO(Long riskItemId, Long orgId, String timeType, Long periodId) {
        this.riskItemId = riskItemId;
        this.orgId = orgId;
        this.timeType = timeType;
        this.periodId = periodId;
    }

    /**
     * @return 统计键 "组织id-执行时间类型"，与扫描结果界面读取的键一致
     */
    public String getStatisticsKey() {
        return orgId + "-" + timeType;
    }

    public Long getRiskItemId() {
        return riskItemId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getTimeType() {
        return timeType;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public List<Long> getRiskIds() {
        return riskIds;
    }

    public void setRiskIds(List<Long> riskIds) {
        this.riskIds = riskIds;
    }
}
