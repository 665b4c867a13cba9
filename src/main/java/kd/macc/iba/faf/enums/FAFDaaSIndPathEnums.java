/*
 * The listed-company financial reports fetched from the external data service, with the path
 * (bridge description) each is fetched by: balance sheet, income statement and cash flow statement.
 * The company report sync fetches them one by one.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 上市公司财务报表在外部数据服务中的取数路径，同步时按 bridgeDescription 逐个拉取
 */
public enum FAFDaaSIndPathEnums {

    BALANCE_SHEET("balance_sheet", "资产负债表", "FAFDaaSIndPathEnums_0"),
    INCOME_STATEMENT("income_statement", "利润表", "FAFDaaSIndPathEnums_1"),
    CASH_FLOW_STATEMENT("cash_flow_statement", "现金流量表", "FAFDaaSIndPathEnums_2");

    private final String bridgeDescription;
    private final String name;
    private final String resKey;

    FAFDaaSIndPathEnums(String bridgeDescription, String name, String resKey) {
        this.bridgeDescription = bridgeDescription;
        this.name = name;
        this.resKey = resKey;
    }

    public String getBridgeDescription() {
        return bridgeDescription;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "macc-iba-common");
    }
}
