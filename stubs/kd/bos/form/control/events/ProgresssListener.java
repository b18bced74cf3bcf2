/* Stand-in for the host platform: hears the timer ticks of a progress bar. */
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
