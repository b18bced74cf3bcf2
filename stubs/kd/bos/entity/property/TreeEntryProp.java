/* Stand-in for the host platform: a tree entry, whose rows point to their parent row by "pid". */
package kd.bos.entity.property;

public class TreeEntryProp extends EntryProp {
}
