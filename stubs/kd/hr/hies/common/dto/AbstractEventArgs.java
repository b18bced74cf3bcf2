/* Stand-in for the host platform: the base of the import/export plug-in event arguments; holds the caller's extra parameters. */
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractEventArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private String extParams;

    private ConcurrentHashMap<String, Object> customParams;

    /** True when the event is fired by an import run (not by a template download or an export). */
    private boolean importInvoke;

    public AbstractEventArgs() {
    }

    public AbstractEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public AbstractEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        this.extParams = extParams;
        this.customParams = customParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public boolean isImportInvoke() {
        return importInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        this.importInvoke = importInvoke;
    }
}
