/*
 * Event arguments carrying, per String key, the entity rows already inserted before a database
 * transaction rollback.
 */
package kd.hr.impt.common.plugin;

import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * No constructor is declared, so the base class's no-argument constructor runs and no import
 * context is passed in.
 */
public class AfterDbTanRollbackEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 4236001283349353009L;

    /**
     * 插入过的分录数据
     */
    private LinkedHashMap<String, List<DynamicObject>> hasCallOpEntitys;


    public LinkedHashMap<String, List<DynamicObject>> getHasCallOpEntitys() {
        return hasCallOpEntitys;
    }

    /**
     * The LinkedHashMap type keeps keys in insertion order, so readers see the entities in the
     * order they were added.
     */
    public void setHasCallOpEntitys(LinkedHashMap<String, List<DynamicObject>> hasCallOpEntitys) {
        this.hasCallOpEntitys = hasCallOpEntitys;
    }

}
