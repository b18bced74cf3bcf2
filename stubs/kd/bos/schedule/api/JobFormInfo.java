/* Stand-in for the host platform: the page side of a background task: the page it came from. */
package kd.bos.schedule.api;

import java.io.Serializable;

public class JobFormInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String parentPageId;

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }
}
