/* Stand-in for the host platform: the type field of an item-class field: a drop-down of the entities it may reference. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ItemClassTypeProp extends ComboProp {

    /** The numbers of the entities the items stand for (the item values). */
    public List<String> getBaseEntityIds() {
        List<String> ids = new ArrayList<>();
        for (ValueMapItem item : getComboItems()) {
            ids.add(item.getValue());
        }
        return ids;
    }
}
