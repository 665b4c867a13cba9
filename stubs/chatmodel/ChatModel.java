// Stands in for the external chat model (the GPT task-flow service): answers each turn with a plain rule-based reply.
package chatmodel;

import java.util.List;
import java.util.Map;

public class ChatModel {

    private ChatModel() {
    }

    /**
     * Replies to one turn of a conversation.
     *
     * @param history     the earlier turns, oldest first, each {role, content}
     * @param userInput   what the user typed
     * @param inputParams the task-flow inputs (confirm = ok | cancel, cancelmsg, paramConfirm, indexParam ...)
     */
    public static String reply(List<Map<String, Object>> history, String userInput, Map<String, String> inputParams) {
        String input = userInput == null ? "" : userInput.trim();
        String confirm = inputParams == null ? null : inputParams.get("confirm");
        if ("cancel".equals(confirm)) {
            String cancel = inputParams.get("cancelmsg");
            return cancel == null || cancel.isEmpty() ? "OK, cancelled." : cancel;
        }
        if ("ok".equals(confirm)) {
            StringBuilder reply = new StringBuilder("Confirmed");
            for (Map.Entry<String, String> entry : inputParams.entrySet()) {
                if (!"confirm".equals(entry.getKey())) {
                    reply.append(", ").append(entry.getKey()).append(": ").append(entry.getValue());
                }
            }
            return reply.append(". Working on: ").append(input).toString();
        }
        String lower = input.toLowerCase();
        if (input.isEmpty()) {
            return "Please enter a question.";
        }
        if (lower.startsWith("hello") || lower.startsWith("hi") || input.startsWith("你好") || input.startsWith("您好")) {
            return "Hello! Ask me about an index, for example its value, trend or composition.";
        }
        int turns = history == null ? 0 : history.size();
        if (input.endsWith("?") || input.endsWith("？")) {
            return "Question received (turn " + (turns / 2 + 1) + "): " + input;
        }
        return "Noted (turn " + (turns / 2 + 1) + "): " + input;
    }
}
