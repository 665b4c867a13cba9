/*
 * Checks the data supplement page: the licence message on opening, and a Cost search that lists
 * one card per model whose data table exists. Clicking a card embeds that model's data list
 * filtered on importbatch, and a search matching nothing empties the cards.
 */
package kd.macc.iba.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class DataSupplementaryTest {

    @Test
    void refusedWithoutLicenceAndItsCardsOpenTheModelsDataList() {
        String out = JobRun.run("iba_datasupplementary", "/system/system.json", "call searchap enter \"Cost\"", "show",
                "call entryentity entryRowClick 0", "call searchap enter \"zzz\"", "show");
        assertTrue(out.contains("preOpenForm cancelled: 没有可用的许可，请联系管理员。"));
        // only models whose data table exists are cards
        assertTrue(out.contains("entryentity=[entryentity{id=0, seq=0, systemid=1, modelid=31, systemname=Cost analysis, modelname=Cost model}]"));
        assertTrue(out.contains("showForm form=bos_list showType=InContainer target=listflex status=ADDNEW billForm=tk_iba_am01_d filter=[importbatch !=  ]"));
        assertTrue(out.contains("iba_datasupplementary{id=0, entryentity=[]}"));
    }
}
