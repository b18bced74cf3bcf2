/* Stand-in for the host platform: the link entry recording which source bills a bill was made from. */
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
