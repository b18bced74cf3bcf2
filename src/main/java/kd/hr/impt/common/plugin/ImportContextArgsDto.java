/*
 * Wraps a whole ImportContext for the engine's after-init-context and after-import-complete
 * handlers, which read it back through getImportContext.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;

public class ImportContextArgsDto extends ImportBaseEventArgs {
    private static final long serialVersionUID = -5716965188083985652L;
    // 该参数不作为外接参数保留
    private ImportContext importContext;

    /**
     * The context goes only to the base constructor, so the field stays null until
     * setImportContext is called, which must happen before either event fires.
     */
    public ImportContextArgsDto(ImportContext importContext) {
        super(importContext);
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(ImportContext importContext) {
        this.importContext = importContext;
    }
}
