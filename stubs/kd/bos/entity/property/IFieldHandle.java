/* Stand-in for the host platform: a field that can be switched on or off for import and export. */
package kd.bos.entity.property;

public interface IFieldHandle {

    boolean isImportable();

    boolean isExportable();
}
