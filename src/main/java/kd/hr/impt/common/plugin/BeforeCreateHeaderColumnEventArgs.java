/*
 * Exposes the header column formats to be written into the template, before the columns are
 * created. It can be built from an extension-parameter string or from an ImportContext. The list
 * starts null, and the getter and setter pass the same reference, so a plugin can edit the list in
 * place or replace it.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 创建模板字段列前事件参数
 *
 */
@SdkPublic(scriptName = "创建模板字段列前事件参数")
public class BeforeCreateHeaderColumnEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -4715516283860229705L;

    /**
     * 待写入表头字段的列表
     */
    private List<ExportHeaderWriterFormat> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(String extParams) {
        super(extParams);
    }

    public BeforeCreateHeaderColumnEventArgs(ImportContext context) {
        super(context);
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }

    public void setHeaderWriterFormats(List<ExportHeaderWriterFormat> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }
}
