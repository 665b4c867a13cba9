/*
 * Drives the diagnosis chat form and the floating assistant layer through JobRun with scripted
 * steps, then searches the logged output. The chat tests send page messages through the iframe
 * control. Each message is a JSON object whose content carries a msgType, and each reply must be
 * posted back under the same type. The floating-layer tests pass an entity and a record id as form
 * parameters before they ask for the scene analysis.
 */
package kd.macc.iba.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class DialogueAndAssistantTest {

    /**
     * Opens iba_diagnosis_chat on the chat data file, plays the steps in order and returns
     * everything the run logged.
     */
    private static String chat(String... steps) {
        return JobRun.run("iba_diagnosis_chat", "/formplugin/chat.json", steps);
    }

    /**
     * Takes bare JSON members without braces, so msg("\"msgType\":\"info\"") becomes custom
     * iframeap msg {"content":{"msgType":"info"}}.
     */
    private static String msg(String content) {
        return "custom iframeap msg {\"content\":{" + content + "}}";
    }

    @Test
    void chatPageIsRefusedAtOpenAndItsMessagesAreAnsweredUnderTheirType() {
        String out = chat(msg("\"msgType\":\"info\""), msg("\"msgType\":\"chatlist\",\"number\":\"s1\""),
                msg("\"msgType\":\"report.history\""), msg("\"msgType\":\"indexsubscription.list\""), msg("\"msgType\":\"other\""),
                msg("\"msgType\":\"userinfo\""));
        // The form's open is cancelled for lack of a licence, yet the messages sent after it are
        // still answered.
        assertTrue(out.contains("[iba_diagnosis_chat] preOpenForm cancelled: 没有可用的许可"), out);
        assertTrue(out.contains("\"recommend\":[{\"id\":11,\"intro\":\"How is profit?\"},{\"id\":12,\"intro\":\"Why did cost rise?\"}]"), out);
        assertTrue(out.contains("\"title\":\"Finance diagnosis\"}],\"origin\":\"*\",\"type\":\"info\"}"), out);
        assertTrue(out.contains("{\"content\":[{\"seq\":1,\"role\":\"user\",\"content\":\"profit?\""), out);
        assertTrue(out.contains("\"name\":\"Monthly\"}],\"origin\":\"*\",\"type\":\"report.history\""), out);
        // A subscription list and an unknown type both get an empty content array, posted under
        // the type that was sent.
        assertTrue(out.contains("postMessage {\"content\":[],\"origin\":\"*\",\"type\":\"indexsubscription.list\"}"), out);
        assertTrue(out.contains("postMessage {\"content\":[],\"origin\":\"*\",\"type\":\"other\"}"), out);
        // the data file's user, by its name in bos_user
        assertTrue(out.contains("postMessage {\"content\":{\"name\":\"Zhang San\",\"userid\":1,"), out);
    }

    @Test
    void historyIsRenamedOnlyWithAValidNameAndDeleted() {
        String out = chat(msg("\"msgType\":\"modifyhistory\",\"name\":\"\",\"number\":\"s1\""),
                msg("\"msgType\":\"modifyhistory\",\"name\":\"12345678901234567890123456\",\"number\":\"s1\""),
                msg("\"msgType\":\"modifyhistory\",\"name\":\"Margins\""),
                msg("\"msgType\":\"modifyhistory\",\"name\":\"Margins\",\"number\":\"s1\""),
                msg("\"msgType\":\"history\",\"name\":\"Marg\""),
                msg("\"msgType\":\"deletehistory\",\"number\":\"s2\""));
        // The three refusals come from an empty name, a name of 26 characters where 25 is the
        // limit, and a rename sent without a number.
        assertTrue(out.contains("tip: 请输入历史对话名字。"), out);
        assertTrue(out.contains("tip: 历史对话名字长度不能超过25。"), out);
        assertTrue(out.contains("tip: 请选择历史对话。"), out);
        assertTrue(out.contains("postMessage {\"content\":true,\"origin\":\"*\",\"type\":\"modifyhistory\"}"), out);
        // The history search for Marg finds s1 under its new name, which shows the valid rename
        // was stored.
        assertTrue(out.contains("{\"content\":[{\"number\":\"s1\",\"name\":\"Margins\""), out);
        assertTrue(out.contains("delete iba_chat_history id=2"), out);
    }

    @Test
    void entranceFromTheAppSignsTheUserAgreementAndShowsTheChat() {
        String out = chat(msg("\"msgType\":\"entrance\",\"sourceType\":\"cosmicapp\""));
        // From the app, the agreement is signed for the user at once and the iframe replaces the
        // content panel. From the web, the privacy tip is shown in that panel instead and nothing
        // is signed.
        assertTrue(out.contains("visible [content]=false\n[iba_diagnosis_chat] visible [iframeap]=true"), out);
        assertTrue(out.contains("save iba_privacy_sign") && out.contains("type=user"), out);
        out = chat(msg("\"msgType\":\"entrance\",\"sourceType\":\"web\""));
        assertTrue(out.contains("showForm form=iba_privacy_tip showType=InContainer target=content"), out);
        assertTrue(out.contains("visible [iframeap]=false"), out);
        assertFalse(out.contains("save iba_privacy_sign"), out);
    }

    @Test
    void floatingLayerSendsTheSceneAnalysisOfTheRecord() {
        String out = JobRun.run("iba_floatlayer", "/formplugin/analysis.json", "param entityNumber \"iba_risk\"",
                "param bizDataId \"10\"", "custom assistantcc analysis {}", "custom assistantcc other {}");
        // Schema S01 applies to record 10 of iba_risk, and its billno filter carries the record's
        // value R001; S02 does not apply.
        assertTrue(out.contains("\"result\":\"SUCCESS\",\"schemas\":[{\"id\":1,\"number\":\"S01\""), out);
        assertTrue(out.contains("\"filterItems\":[{\"compareType\":\"=\",\"property\":\"billno\",\"values\":[\"R001\"]},"
                + "{\"compareType\":\"!=\",\"property\":\"name\",\"values\":[\"x\"]}]"), out);
        assertFalse(out.contains("S02"), out);
        // An assistant event other than analysis produces no output after its own echo line.
        assertTrue(out.endsWith("> custom assistantcc other {}\n"), out);
    }

    @Test
    void floatingLayerWithAnUnknownEntityGetsNoSchema() {
        String out = JobRun.run("iba_floatlayer", "/formplugin/analysis.json", "param entityNumber \"no_such_form\"",
                "param bizDataId \"10\"", "custom assistantcc analysis {}");
        // An entity with no scene gets NOSCHEMA and an empty schema list rather than an error.
        assertTrue(out.contains("\"result\":\"NOSCHEMA\",\"schemas\":[]"), out);
    }
}
