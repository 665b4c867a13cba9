/*
 * Checks the analysis system configuration page. Opening reports the licence message, and the
 * metric, dimension, module and mapping tabs embed bos_list views filtered on the system id. Child
 * forms that save or delete send a form action back, so the page updates. The edit button opens
 * the setting modal, whose save returns key 1 through the anaSystemEdit callback.
 */
package kd.macc.iba.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class AnalysisSystemConfigTest {

    @Test
    void refusedWithoutLicenceAndItsTabsEmbedTheSystemsLists() {
        // Deleting row 22 from the metric list and switching tabs each go through bos_list
        // children, and the chosen block is repainted in the theme colour.
        String out = JobRun.run("iba_anasystemconfig", "/system/system.json", "param anaSystemId 1",
                "click metric_setting", "child bos_list", "rows 22", "op delete", "back", "click dim_setting", "child bos_list", "back",
                "click module_setting", "child bos_list");
        assertTrue(out.contains("preOpenForm cancelled: 没有可用的许可，请联系管理员。"));
        assertTrue(out.contains("showForm form=bos_list showType=InContainer target=listflex status=ADDNEW params={anaSystemId=1} billForm=iba_measure"));
        assertTrue(out.contains("updateControlMetadata metric_setting_block {bc=themeColor}"));
        assertTrue(out.contains("list iba_measure filter=[system = 1] rows=[21, 22]"));
        assertTrue(out.contains("list iba_dimension filter=[system = 1] rows=[11, 12, 13]"));
        assertTrue(out.contains("list iba_analysismodel filter=[analysis_system = 1] rows=[31]"));
        assertTrue(out.contains("[iba_anasystemconfig] updateView"));
        assertTrue(out.contains("sendFormAction iba_anasystemconfig"));
    }

    @Test
    void savingTheSettingOpenedFromTheConfigurationReturnsOne() {
        String out = JobRun.run("iba_anasystemconfig", "/system/system.json", "param anaSystemId 1",
                "click edit", "child iba_anasystemsetting", "set name \"Cost analysis 2\"", "op save");
        assertTrue(out.contains("showForm form=iba_anasystemsetting showType=Modal status=ADDNEW pk=1 callback=anaSystemEdit"));
        assertTrue(out.contains("[iba_anasystemsetting] returnDataToParent 1"));
        assertTrue(out.contains("save iba_anasystemsetting id=1") && out.contains("name=Cost analysis 2"));
    }

    @Test
    void childFormsThatSaveOrDeleteRefreshTheConfiguration() {
        // A measure saved in the nested new form updates the page and sends it an action. Deleting
        // mapping 41 from its list sends one too, and the simulated return of setting 1 triggers
        // another updateView.
        String out = JobRun.run("iba_anasystemconfig", "/system/system.json", "param anaSystemId 1", "param appId \"iba\"",
                "click metric_setting", "child bos_list", "op new", "child iba_measure", "set number \"m3\"", "op save",
                "back", "back", "click mapping_setting", "child bos_list", "rows 41", "op delete", "back",
                "click edit", "return iba_anasystemsetting \"1\"");
        assertTrue(out.contains("[iba_anasystemconfig] updateView\n[iba_measure] operation save success\n[iba_measure] sendFormAction iba_anasystemconfig"));
        assertTrue(out.contains("delete iba_mappingrelationship id=41"));
        assertTrue(out.contains("[bos_list] sendFormAction iba_anasystemconfig"));
        assertTrue(out.contains("closedCallBack anaSystemEdit returned 1\n[iba_anasystemconfig] updateView"));
    }
}
