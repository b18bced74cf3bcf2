/* Stand-in for the host platform: the row type of a tree entry (rows linked to a parent row by "pid"). */
package kd.bos.entity;

public class TreeEntryType extends EntryType {

    public TreeEntryType() {
    }

    public TreeEntryType(String name) {
        super(name);
    }
}
