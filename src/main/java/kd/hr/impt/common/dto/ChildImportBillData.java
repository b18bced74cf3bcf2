/*
 * Extends the standard import data package with one extra value, the main entity pk id, kept as an
 * untyped Object with a plain getter and setter.
 */
package kd.hr.impt.common.dto;

/**
 * 子单据导入数据(DTO)
 */
public class ChildImportBillData extends ImportBillData {

	private static final long serialVersionUID = -8716027105972548635L;
	
	private Object mainEntityPkid;

	public Object getMainEntityPkid() {
		return mainEntityPkid;
	}

	public void setMainEntityPkid(Object mainEntityPkid) {
		this.mainEntityPkid = mainEntityPkid;
	}

}
