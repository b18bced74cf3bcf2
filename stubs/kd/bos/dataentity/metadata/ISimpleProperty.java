/* Stand-in for the host platform: a property holding a single plain value (text, number, date ...). */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
