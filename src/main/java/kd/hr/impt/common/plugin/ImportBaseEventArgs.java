/*
 * Base arguments for the import plugin events, adding an ImptPluginContext on top of
 * AbstractEventArgs. Only the ImportContext constructor fills that context, using the template's
 * import type; the other constructors leave getContext() returning null.
 */
package kd.hr.impt.common.plugin;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImptPluginContext;

/**
 * @description  引入插件事件的基础参数
 */
public class ImportBaseEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = -138872721400091236L;

    private ImptPluginContext context;

    public ImportBaseEventArgs(){}

    public ImportBaseEventArgs(String extParams) {
        super(extParams);
    }

    public ImportBaseEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    public ImportBaseEventArgs(ImportContext importContext) {
        // Takes the extension parameter from extOption under the key extParam and passes on the
        // context's custom parameters; getTpl() must be non-null, or reading importtype fails.
        super((String) importContext.getExtOption().get("extParam"), importContext.getCustomParams());

        this.context = new ImptPluginContext();
        DynamicObject tplDy = importContext.getTpl();
        String importtype = tplDy.getString("importtype");
        context.setImporttype(importtype);
    }

    public ImptPluginContext getContext() {
        return context;
    }
}
