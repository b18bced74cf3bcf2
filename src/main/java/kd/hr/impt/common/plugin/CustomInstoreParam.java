/*
 * Holds two boolean flags, sync and group, both false until set; HRImpPluginEngine copies a
 * plugin's instance back to the import context only in serial model.
 */
package kd.hr.impt.common.plugin;

public class CustomInstoreParam {

    private boolean sync;

    private boolean group;

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
