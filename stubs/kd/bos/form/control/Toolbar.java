// Stands in for the platform's Toolbar: a bar of items; itemClick(itemKey) plays a click on one, upload(urls) an upload.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {

    protected final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Plays an upload of files through an item of this toolbar; false when a listener cancels it. */
    public boolean upload(String callbackKey, Object... urls) {
        BeforeUploadEvent before = new BeforeUploadEvent(this);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.beforeUpload(before);
            if (before.isCancel()) {
                return false;
            }
        }
        UploadEvent evt = new UploadEvent(this, urls, callbackKey);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(evt);
            if (evt.isCancel()) {
                return false;
            }
        }
        addAction("upload " + key + " " + Arrays.toString(urls));
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.afterUpload(evt);
        }
        return true;
    }
}
