/* Stand-in for the host platform: the row type of an entry (a grid of rows inside a main entity). */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
