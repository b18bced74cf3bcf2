/* Stand-in for the host platform: a column of a list, named by the field it shows. */
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();
}
