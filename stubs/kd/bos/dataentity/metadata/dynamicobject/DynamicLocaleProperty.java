/* Stand-in for the host platform: the property that holds the per-language rows of an entity's multi-language texts. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
}
