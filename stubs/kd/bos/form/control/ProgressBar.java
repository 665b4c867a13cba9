// Stands in for the platform's ProgressBar: started, it asks its listeners for the progress at each tick() until 100 or stop().
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        started = true;
        addAction("progress start " + key);
    }

    public void stop() {
        started = false;
        addAction("progress stop " + key);
    }

    public void setPercent(int percent) {
        this.percent = percent;
        addAction("progress " + key + " " + percent + "%");
    }

    /** Plays one tick of the running bar: each listener sets the progress; 100 stops the bar. Returns the progress. */
    public int tick() {
        if (!started) {
            return percent;
        }
        try {
            // the runner polls once the background runs the form started have ended
            kd.bos.threads.ThreadPools.awaitAll(60000L);
        } catch (InterruptedException | java.util.concurrent.TimeoutException e) {
            // polls what is there so far
        }
        ProgressEvent evt = new ProgressEvent(this);
        evt.setProgress(percent);
        for (ProgresssListener listener : new ArrayList<>(progressListeners)) {
            listener.onProgress(evt);
        }
        percent = evt.getProgress();
        addAction("progress " + key + " " + percent + "%" + (evt.getText() == null ? "" : " " + evt.getText()));
        if (percent >= 100) {
            started = false;
        }
        return percent;
    }
}
