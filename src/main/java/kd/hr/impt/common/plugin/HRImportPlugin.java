/*
 * Defines the callback interface an import plugin implements: one method per import event, each a
 * default with an empty body, so a plugin overrides only the events it needs. HRImpPluginEngine
 * calls these through its event-name map, in the order the plugins sit in the context's list.
 */
package kd.hr.impt.common.plugin;

import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "HR引入插件接口")
public interface HRImportPlugin {
    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs eventArgs) {};

    default void afterLoadStartPage(AfterLoadStartPageEventArgs eventArgs) {};

    default void afterUploadFile(AfterUploadFileEventArgs eventArgs) {};

    default void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs eventArgs) {};

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs eventArgs) {};

    default void beforeWriteData(BeforeWriteDataEventArgs eventArgs) {};

    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs eventArgs) {};

    default void afterTemplateValidate(AfterTemplateValidateEventArgs eventArgs) {};

    /**
     * Changes made to the arguments here are copied back into the import context after the call;
     * the custom instore parameter is copied back only in serial model.
     */
    default void afterInitContext(AfterInitContextArgs eventArgs) {};

    default void afterParseBillData(AfterParseBillDataEventArgs eventArgs) {};

    default void beforeValidate(BeforeValidateEventArgs eventArgs) {};

    default void beforeInitValidator(BeforeInitValidatorEventArgs eventArgs) {};

    /**
     * Dispatched under the literal event names beforeQueryRefBd and AfterQueryRefBd, which have no
     * ImportEventConstant entry.
     */
    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs eventArgs){};

    default void afterQueryRefBd(AfterQueryRefBdEventArgs eventArgs) {};

    default void beforeLoadEntity(BeforeLoadEntityEventArgs eventArgs) {};

    default void afterLoadEntity(AfterLoadEntityEventArgs eventArgs){};

    default void afterValidate(AfterValidateEventArgs eventArgs) {};

    default void afterDataTempStore(AfterDataTempStoreArgs eventArgs) {};

    default void beforeTempStoreInstore(BeforeTempStoreInstoreArgs eventArgs) {};

    default void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs eventArgs) {};

    default void beforeCallOperation(BeforeCallOperationEventArgs eventArgs) {};

    default void afterCallOperation(AfterCallOperationEventArgs eventArgs) {};

    default void afterDbTanRollback(AfterDbTanRollbackEventArgs eventArgs) {};

    /**
     * Receives a fresh snapshot of the completion counts, and nothing changed on it is read back.
     */
    default void afterImportComplete(AfterImportCompleteArgs eventArgs) {};
}
