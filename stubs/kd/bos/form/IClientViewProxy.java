// Stands in for the platform's IClientViewProxy: what a form sends to its client.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void preInvokeControlMethod(String key, String methodName, Object... args);

    void addAction(String line);
}
