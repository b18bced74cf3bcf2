/* Stand-in for the host platform: the data of a page, a DynamicObject of the page's entity type. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    void createNewData();

    Object getValue(String key);

    void setValue(String key, Object value);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    void putContextVariable(String key, Object value);
}
