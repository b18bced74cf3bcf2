/*
 * Hands extension code the user plugins loaded for an import, along with a flag for removing the
 * default history-model plugin. It can be built from an ImportContext, or from an
 * extension-parameter string plus a shared ConcurrentHashMap of custom parameters; either way the
 * arguments go straight to ImportBaseEventArgs.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 系统加载用户插件后的事件参数
 */
@SdkPublic(scriptName = "系统加载用户插件后事件参数")
public class AfterLoadUserPluginEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 999056141543942922L;
    /**
     * 用户插件
     */
    private List<HRImportPlugin> userPlugin;

    /**
     * 是否允许移除默认历史表单插件
     */
    private boolean removeHisModelPlugin;

    public AfterLoadUserPluginEventArgs(ImportContext context) {
        super(context);
    }

    public AfterLoadUserPluginEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    /**
     * Returns the stored reference itself, so a change made to the returned list is a change to
     * this object's list.
     */
    public List<HRImportPlugin> getUserPlugin() {
        return userPlugin;
    }

    public void setUserPlugin(List<HRImportPlugin> userPlugin) {
        this.userPlugin = userPlugin;
    }

    public boolean isRemoveHisModelPlugin() {
        return removeHisModelPlugin;
    }

    public void setRemoveHisModelPlugin(boolean removeHisModelPlugin) {
        this.removeHisModelPlugin = removeHisModelPlugin;
    }
}
