/* Stand-in for the host platform: an HR field that picks a person (or other HR data) through a query entity. */
package kd.bos.ext.hr.metadata.prop;

public interface IQueryProp {

    String getBaseEntityId();
}
