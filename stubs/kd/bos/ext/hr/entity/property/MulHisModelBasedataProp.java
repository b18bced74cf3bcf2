/* Stand-in for the host platform: a multi base data field referencing HR data kept with its history (versions). */
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.property.MulBasedataProp;

public class MulHisModelBasedataProp extends MulBasedataProp {
}
