/*
 * A sync task for the industry financial indicators of one listed company in one analysis period.
 * IndustryFetchData builds it and DaasAdapter's indicator processor and handler run it.
 */
package kd.macc.iba.faf.industry.entity;

/**
 * 申万行业财务指标同步任务
 */
public class DaasIndTask extends DaasTask {
}
