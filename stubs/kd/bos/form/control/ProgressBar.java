/*
 * Stand-in for the host platform: a progress bar. While started, the host's timer asks its listeners for
 * the progress (poll), and the bar shows what they answer.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private int percent;

    private boolean started;

    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** One tick of the timer: the listeners set the progress, which the bar then shows. */
    public void poll() {
        if (!started) {
            return;
        }
        ProgressEvent evt = new ProgressEvent(this, percent);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(evt);
        }
        percent = evt.getProgress();
    }
}
