/*
 * Picking risks before any scan org is chosen gives the missing-org error. With orgs 100 and 101,
 * the picker shows registered risks (billstatus C) of those duty orgs, and the returned ids 10 and
 * 12 fill risktext and riskids. The riskitem F7 allows enabled items of those orgs or with no
 * create org.
 */
package kd.macc.iba.rsa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class ScanParamEditTest {

    @Test
    void picksRegisteredRisksOfTheScanOrgsAndClearsThemWithTheOrgs() {
        String out = JobRun.run("iba_scanparam", "/rsa/rsa.json", "click risktext", "f7 scanorg", "set scanorg [100,101]",
                "click risktext", "return bos_treelistf7 [10,12]", "f7 riskitem", "set scanorg [100]");
        assertTrue(out.contains("error: 请按要求填写“扫描组织”。"));
        assertTrue(out.contains("billForm=iba_risk filter=[dutyorg in [100, 101] and (billstatus = C)] lookUp"));
        assertTrue(out.contains("value risktext = Margin drop,Tax audit\n[iba_scanparam] value riskids = [10,12]"));
        assertTrue(out.contains("filter=[createorg in [100, 101] or (createorg is null null) or (createorg = 0), enable = 1]"));
        // a new scan org clears the picked risks and items
        String afterOrgChange = out.substring(out.lastIndexOf("> set scanorg [100]"));
        assertTrue(afterOrgChange.contains("value risktext = null") && afterOrgChange.contains("value riskids_tag = null")
                && afterOrgChange.contains("value riskitem = []"));
    }
}
