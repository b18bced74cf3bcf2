/*
 * Stand-in for the host platform: the base data service ("IBaseDataService"). Base data is shared
 * with every org in the stand-in, so the range of base data an org may use is all of it: the
 * filter "1" = 1.
 */
package kd.bos.service;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceImpl {

    public QFilter getBaseDataFilter(String entityNumber, Long useOrgId) {
        return new QFilter("1", "=", 1);
    }

    public QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean removeDuplicates) {
        return new QFilter("1", "=", 1);
    }
}
