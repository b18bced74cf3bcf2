/* Stand-in for the host platform: ready-made query conditions. */
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public class HRQFilterHelper {

    /** Only enabled records: enable = "1". */
    public static QFilter buildEnable() {
        return new QFilter("enable", "=", "1");
    }
}
