/*
 * The state of a running execution as its page polls it: progress in percent, the rolling
 * message, a tip, an error, the final message and whether it is complete.
 */
package kd.macc.iba.faf.bservice;

import java.io.Serializable;

public class ExcuteCacheInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int progress;
    private String rollMessage = "";
    private String tipMessage;
    private String erroMessage;
    private String message;
    private boolean complete;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
    }

    public String getRollMessage() {
        return rollMessage;
    }

    /**
     * Adds a line to the rolling message.
     */
    public void appendRollMessage(String line) {
        this.rollMessage = (rollMessage == null || rollMessage.isEmpty()) ? line : rollMessage + "\r\n" + line;
    }

    public String getTipMessage() {
        return tipMessage;
    }

    public void setTipMessage(String tipMessage) {
        this.tipMessage = tipMessage;
    }

    public String getErroMessage() {
        return erroMessage;
    }

    public void setErroMessage(String erroMessage) {
        this.erroMessage = erroMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
