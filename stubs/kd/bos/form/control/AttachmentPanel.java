/* Stand-in for the host platform: an attachment panel holding the uploaded files ({url, name, size} maps). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    public void remove(Map<String, Object> attachment) {
        attachmentData.remove(attachment);
    }

    /** The user uploads files into the panel: they are added, then the listeners hear their maps. */
    public void upload(List<Map<String, Object>> files) {
        attachmentData.addAll(files);
        UploadEvent evt = new UploadEvent(this, files.toArray());
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(evt);
        }
    }
}
