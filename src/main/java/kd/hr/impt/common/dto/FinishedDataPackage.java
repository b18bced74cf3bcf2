/*
 * Adds no fields to ImportBillData, so only its runtime type sets it apart.
 */
package kd.hr.impt.common.dto;

/**
 * 队列结束标记-数据包
 */
public class FinishedDataPackage extends ImportBillData{

	private static final long serialVersionUID = 3880554051307322713L;

}
