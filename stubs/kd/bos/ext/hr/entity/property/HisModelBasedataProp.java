/* Stand-in for the host platform: a base data field referencing HR data kept with its history (versions). */
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.property.BasedataProp;

public class HisModelBasedataProp extends BasedataProp {
}
