/*
 * Carries the inputs and running state of one template-based data conversion between its callers.
 * The constructor fixes the data array, writer format, styles, template, field control rules, main
 * org and parent-fill flag. The indexes, parent row, existing-row map, column count, entity flag
 * and last pk id start at their defaults. Callers read and update all of these through the
 * accessors, and the class holds no logic of its own.
 */
package kd.hr.impt.business.template;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;

public class ExportTplDataConvertParam {

	/**
	 * Starts at 0 and changes only through setCurrentIndex.
	 */
	private int currentIndex;

	/**
	 * Like currentIndex, starts at 0 and is moved only by its setter.
	 */
	private int batchBaseIndex;

	/**
	 * The array is kept by reference, so a change made through the caller's array or through
	 * getDatas is seen by both.
	 */
	private DynamicObject[] datas;

	private ExportDataWriterFormat dataWriterFormat;

	private ExportSheetStyle styles;

	private DynamicObject templateData;

	/**
	 * Not set by the constructor; it stays null until setSensitiveArgs is called.
	 */
	private SensitiveArgs sensitiveArgs;

	private FieldControlRules fieldControlRules;

	private String mainOrg;

	private boolean fillParentDta;

	// 父实体一行数据-所有项
	private Map<Integer,Map<String,Object>> parentRowData;
	// 记录已存在数据的位置信息
	private Map<Integer,Map<Integer, Map<String, Object>>> existRowDataMap = new HashMap<>(16);
	// 父单据列总数
	private int parentBillColSize;

	/**
	 * Defaults to false. Its accessors are isEntityData and setEntityData, so bean tooling sees a
	 * property named entityData.
	 */
	private boolean isEntityData;

	// 记录上一次fill的pkid
	private Object lastPkId;

	/**
	 * No argument is checked; nulls are stored as given.
	 */
	public ExportTplDataConvertParam(
			DynamicObject[] datas,
			ExportDataWriterFormat dataWriterFormat,
			ExportSheetStyle styles,
			DynamicObject templateData,
			FieldControlRules fieldControlRules,
			String mainOrg,
			boolean fillParentDta)
	{
		this.datas = datas;
		this.dataWriterFormat = dataWriterFormat;
		this.styles = styles;
		this.templateData = templateData;
		this.fieldControlRules = fieldControlRules;
		this.mainOrg = mainOrg;
		this.fillParentDta = fillParentDta;
	}

	public String getMainOrg() {
		return mainOrg;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public int getBatchBaseIndex() {
		return batchBaseIndex;
	}

	public void setBatchBaseIndex(int batchBaseIndex) {
		this.batchBaseIndex = batchBaseIndex;
	}

	public DynamicObject[] getDatas() {
		return datas;
	}

	public void setDatas(DynamicObject[] datas) {
		this.datas = datas;
	}

	public ExportDataWriterFormat getDataWriterFormat() {
		return dataWriterFormat;
	}

	public void setDataWriterFormat(
			ExportDataWriterFormat dataWriterFormat) {
		this.dataWriterFormat = dataWriterFormat;
	}

	public ExportSheetStyle getStyles() {
		return styles;
	}

	public void setStyles(ExportSheetStyle styles) {
		this.styles = styles;
	}

	public DynamicObject getTemplateData() {
		return templateData;
	}

	public void setTemplateData(DynamicObject templateData) {
		this.templateData = templateData;
	}

	public SensitiveArgs getSensitiveArgs() {
		return sensitiveArgs;
	}

	public void setSensitiveArgs(SensitiveArgs sensitiveArgs) {
		this.sensitiveArgs = sensitiveArgs;
	}

	public FieldControlRules getFieldControlRules() {
		return fieldControlRules;
	}

	public void setFieldControlRules(
			FieldControlRules fieldControlRules) {
		this.fieldControlRules = fieldControlRules;
	}

	public boolean isFillParentDta() {
		return fillParentDta;
	}

	public void setFillParentDta(boolean fillParentDta) {
		this.fillParentDta = fillParentDta;
	}

	public Map<Integer, Map<String, Object>> getParentRowData() {
		return parentRowData;
	}

	public void setParentRowData(Map<Integer, Map<String, Object>> parentRowData) {
		this.parentRowData = parentRowData;
	}

	public Map<Integer, Map<Integer, Map<String, Object>>> getExistRowDataMap() {
		return existRowDataMap;
	}

	public void setExistRowDataMap(
			Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap) {
		// Replaces the map outright. Passing null makes getExistRowDataMap return null instead of
		// the initial empty map.
		this.existRowDataMap = existRowDataMap;
	}

	public int getParentBillColSize() {
		return parentBillColSize;
	}

	/**
	 * Stays 0 until a caller records the parent bill's column count.
	 */
	public void setParentBillColSize(int parentBillColSize) {
		this.parentBillColSize = parentBillColSize;
	}

	public boolean isEntityData() {
		return isEntityData;
	}

	public void setEntityData(boolean entityData) {
		isEntityData = entityData;
	}

	public Object getLastPkId() {
		return lastPkId;
	}

	public void setLastPkId(Object lastPkId) {
		this.lastPkId = lastPkId;
	}
}
