/*
 * Holds the import entry-point identifier that plugins read through getImporttype.
 */
package kd.hr.impt.common.dto;

/**
 * 导入插件上下文
 */
public class ImptPluginContext {
    /**
     * 数据引入入口标识
     */
    private String importtype;

    public String getImporttype() {
        return importtype;
    }

    public void setImporttype(String importtype) {
        this.importtype = importtype;
    }
}
