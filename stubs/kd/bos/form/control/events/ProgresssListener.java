// Stands in for the platform's ProgresssListener: receives the ticks of a started progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
