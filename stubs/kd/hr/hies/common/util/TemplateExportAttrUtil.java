/*
 * Stand-in for the host platform: the attributes of the referenced base data that a base-data field can be exported
 * with (its number, its name, "number##name" in one column, its id, then its other plain fields).
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.ComboItem;

import org.apache.commons.lang3.StringUtils;

public class TemplateExportAttrUtil {

    private static final String NUMBER_NAME = "number_name";

    private TemplateExportAttrUtil() {
    }

    /** The attributes as combo items: value = attribute key, caption = its header text. */
    public static List<ComboItem> getF7ReferAttrs(IDataEntityProperty prop) {
        List<ComboItem> items = new ArrayList<>();
        for (Map.Entry<String, String> attr : getAttrCaptions(prop).entrySet()) {
            items.add(new ComboItem(new LocaleString(attr.getValue()), attr.getKey()));
        }
        return items;
    }

    /** attribute key -> the property of the referenced entity it reads ("number_name" reads the number). */
    public static Map<String, IDataEntityProperty> getF7ReferAttrsProp(IDataEntityProperty prop) {
        Map<String, IDataEntityProperty> attrs = new LinkedHashMap<>();
        MainEntityType refType = getRefType(prop);
        if (refType == null) {
            return attrs;
        }
        String numberProp = getNumberProperty(refType);
        for (String attr : getAttrCaptions(prop).keySet()) {
            IDataEntityProperty refProp = refType.getProperties().get(NUMBER_NAME.equals(attr) ? numberProp : attr);
            if (refProp != null) {
                attrs.put(attr, refProp);
            }
        }
        return attrs;
    }

    private static Map<String, String> getAttrCaptions(IDataEntityProperty prop) {
        Map<String, String> captions = new LinkedHashMap<>();
        MainEntityType refType = getRefType(prop);
        String numberProp = refType == null ? "number" : getNumberProperty(refType);
        String nameProp = refType == null ? "name" : getNameProperty(refType);
        String numberText = ResManager.loadKDString("编码", "TemplateExportAttrUtil_0", "hrmp-hies-common");
        String nameText = ResManager.loadKDString("名称", "TemplateExportAttrUtil_1", "hrmp-hies-common");
        captions.put(numberProp, caption(refType, numberProp, numberText));
        captions.put(nameProp, caption(refType, nameProp, nameText));
        captions.put(NUMBER_NAME, numberText + "##" + nameText);
        captions.put("id", ResManager.loadKDString("内码", "TemplateExportAttrUtil_2", "hrmp-hies-common"));
        if (refType != null) {
            for (IDataEntityProperty refProp : refType.getProperties()) {
                String key = refProp.getName();
                boolean isPlain = !(refProp instanceof EntryProp) && !(refProp instanceof BasedataProp)
                        && !(refProp instanceof MulBasedataProp);
                if (isPlain && key != null && !captions.containsKey(key)) {
                    captions.put(key, caption(refType, key, key));
                }
            }
        }
        return captions;
    }

    private static String caption(MainEntityType refType, String key, String defaultText) {
        IDataEntityProperty refProp = refType == null ? null : refType.getProperties().get(key);
        if (refProp == null || refProp.getDisplayName() == null
                || StringUtils.isBlank(refProp.getDisplayName().getLocaleValue())) {
            return defaultText;
        }
        return refProp.getDisplayName().getLocaleValue();
    }

    private static MainEntityType getRefType(IDataEntityProperty prop) {
        if (!(prop instanceof IBasedataField)) {
            return null;
        }
        String baseEntityId = ((IBasedataField) prop).getBaseEntityId();
        return StringUtils.isBlank(baseEntityId) ? null : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    private static String getNumberProperty(MainEntityType refType) {
        String number = refType instanceof BasedataEntityType ? ((BasedataEntityType) refType).getNumberProperty() : null;
        return StringUtils.isBlank(number) ? "number" : number;
    }

    private static String getNameProperty(MainEntityType refType) {
        String name = refType instanceof BasedataEntityType ? ((BasedataEntityType) refType).getNameProperty() : null;
        return StringUtils.isBlank(name) ? "name" : name;
    }
}
