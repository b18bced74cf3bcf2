/* Stand-in for the host platform: a field referencing an organization. */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
