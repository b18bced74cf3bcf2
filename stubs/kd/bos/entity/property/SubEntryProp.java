/* Stand-in for the host platform: a sub-entry, an entry inside the rows of another entry. */
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
