/* Stand-in for the host platform: the main organization field of an entity (the one permissions follow). */
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
}
