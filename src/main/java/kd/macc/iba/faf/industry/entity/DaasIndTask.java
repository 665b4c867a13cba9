package kd.macc.iba.faf.industry.entity;

/**
 * 申万行业财务指标同步任务
 */
public class DaasIndTask extends DaasTask {
}
