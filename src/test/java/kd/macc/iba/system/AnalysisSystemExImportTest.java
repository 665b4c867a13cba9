/*
 * Round-trips an analysis system through export and import on the system list. Exporting two rows
 * at once is refused, and exporting system 1 writes a JSON file whose download URL the test reads
 * back. Importing that same file fails because number S01 exists, while a copy renamed to S09
 * imports with its measures and model.
 */
package kd.macc.iba.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class AnalysisSystemExImportTest {

    private static final String LIST = "param billFormId \"iba_anasystemsetting\"";

    @Test
    void exportedSystemImportsBackUnderANewNumber() throws Exception {
        String out = JobRun.run("bos_list", "/system/system.json", LIST, "rows 1,2", "op sysexport", "rows 1", "op sysexport");
        assertTrue(out.contains("tip: 不支持批量导出，请重新选择数据。"));
        // The file URL before ?id= points at the exported file on disk.
        Matcher url = Pattern.compile("download (file:\\S+)\\?id=").matcher(out);
        assertTrue(url.find());
        Path exported = Paths.get(java.net.URI.create(url.group(1)));
        String json = new String(Files.readAllBytes(exported), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"number\":\"amount\""));

        Path renamed = Files.createTempFile("s09", ".json");
        // Only the quoted "S01" text is replaced, so every other field keeps its exported value.
        Files.write(renamed, json.replace("\"S01\"", "\"S09\"").getBytes(StandardCharsets.UTF_8));
        out = JobRun.run("bos_list", "/system/system.json", LIST, "param appId \"iba\"",
                "call toolbarap upload \"tbimport\", [\"" + exported.toUri() + "\"]",
                "call toolbarap upload \"tbimport\", [\"" + renamed.toUri() + "\"]");
        assertTrue(out.contains("operationResult: failure 编码为“S01”的分析体系已存在。"));
        assertTrue(out.contains("success: 导入成功。"));
        assertTrue(out.contains("number=S09"));
        assertTrue(out.contains("save iba_measure") && out.contains("number=qty"));
        assertTrue(out.contains("save iba_analysismodel") && out.contains("number=AM01"));
    }
}
