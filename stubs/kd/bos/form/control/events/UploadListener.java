/* Stand-in for the host platform: hears uploads on the controls it is added to. */
package kd.bos.form.control.events;

public interface UploadListener {

    void upload(UploadEvent evt);
}
