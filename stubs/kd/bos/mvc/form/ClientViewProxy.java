// Stands in for the platform's client view proxy: keeps what a form shows as printable lines, for a runner to take.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final String formId;
    private final List<String> actions = new ArrayList<>();

    public ClientViewProxy(String formId) {
        this.formId = formId;
    }

    @Override
    public synchronized void addAction(String line) {
        actions.add("[" + formId + "] " + line);
    }

    /** The lines shown since the last take, in order; the list is cleared. */
    public synchronized List<String> takeActions() {
        List<String> taken = new ArrayList<>(actions);
        actions.clear();
        return taken;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        addAction("invoke " + key + "." + methodName + " " + Arrays.deepToString(args));
    }

    @Override
    public void preInvokeControlMethod(String key, String methodName, Object... args) {
        addAction("preInvoke " + key + "." + methodName + " " + Arrays.deepToString(args));
    }
}
