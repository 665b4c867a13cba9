/*
 * Checks the upload result form given a result JSON as a parameter: the summary text counts the
 * success and failed row lists, full success hides the detail link, and a failed row's message
 * reaches the error detail sub form.
 */
package kd.macc.iba.system;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class MappingUploadResultTest {

    /**
     * Builds a param step whose quoted value is the JSON, its quotes escaped for the step syntax;
     * success and failed are spliced in as array contents, so "" gives an empty list and two
     * objects give a count of 2.
     */
    private static String result(String status, String success, String failed) {
        return "param uploadResult \"{\\\"status\\\":\\\"" + status + "\\\",\\\"successDataRows\\\":[" + success
                + "],\\\"failedDataRows\\\":[" + failed + "]}\"";
    }

    @Test
    void fullSuccessHidesTheDetailLinkAndFailureCountsOnlyFailures() {
        String out = JobRun.run("iba_mappinguploadresult", "/system/system.json",
                result("SUCCESS", "{\\\"rowNumber\\\":4},{\\\"rowNumber\\\":5}", ""));
        assertTrue(out.contains("setText result_text 文件上传成功。（成功数据条数：2；失败数据条数：0）"));
        assertTrue(out.contains("visible [detail]=false"));
        out = JobRun.run("iba_mappinguploadresult", "/system/system.json",
                result("FAIL", "", "{\\\"rowNumber\\\":4,\\\"failMessage\\\":\\\"bad\\\"}"), "click detail", "child iba_mappinguploaderrdetai", "show");
        assertTrue(out.contains("setText result_text 文件上传失败。（成功数据条数：0；失败数据条数：1）"));
        assertFalse(out.contains("visible [detail]=false"));
        assertTrue(out.contains("entryentity=[entryentity{id=0, seq=0, error_info=bad}]"));
    }
}
