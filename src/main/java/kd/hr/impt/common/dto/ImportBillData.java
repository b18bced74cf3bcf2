/*
 * Serializable data package passed through the import process. It holds one bill's JSON data with
 * its entity id, sheet name, row range, queue index, operation type and optional pk id. A separate
 * base-data JSON map is filled and read by key through its own accessors and is kept out of JSON
 * output.
 */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 标准数据封装（DTO）
 */
@SdkPublic(scriptName = "导入过程标准数据交换协议")
public class ImportBillData implements Serializable{
	
	private static final long serialVersionUID = -3420743111826729527L;

	/**
	 * 操作类型，默认为 new，有模板时取模板的导入类型
	 */
	private String opType = "new";
	
	/**
	 * 导入实体标识
	 */
	private String mainEntityId;
	
	/**
	 * sheet名称
	 */
	private String sheetName;

	/**
	 * 修改业务对象标识-id
	 */
	private Object pkId;
	
	/**
	 * 导入队列操作标识
	 */
	private int billIndex;
	
	/**
	 * sheet开始行数
	 */
	private int startIndex;
	
	/**
	 * sheet页结束行
	 */
	private int endIndex;

	/**
	 * 单据数据包
	 */
	private JSONObject data;

	
	/**
	 * Both annotations keep this map out of Jackson and fastjson output, but it is not transient,
	 * so Java serialization still includes it. It starts empty and is never reassigned, so the
	 * accessors never see null.
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private JSONObject baseDataJson = new JSONObject();
	
	@SdkInternal
	public ImportBillData() {
		super();
	}

	/**
	 * Leaves pkId unset. opType stays "new" unless a template is passed, in which case it takes
	 * the template's importtype value.
	 */
	@SdkInternal
	public ImportBillData(String mainEntityId,
			JSONObject data, String sheetName, int billIndex, int startIndex, int endIndex, DynamicObject tpl) {
		super();
		this.mainEntityId = mainEntityId;
		this.data = data;
		this.sheetName = sheetName;
		this.billIndex = billIndex;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		if(tpl != null) {
			this.opType = tpl.getString("importtype");
		}
	}
	
	public String getOpType() {
		return this.opType;
	}
	
	public void setOpType(String opType) {
		this.opType = opType;
	}

	public String getMainEntityId() {
		return mainEntityId;
	}

	public void setMainEntityId(String mainEntityId) {
		this.mainEntityId = mainEntityId;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
	
	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public int getBillIndex() {
		return this.billIndex;
	}
	
	public void setBillIndex(int billIndex) {
		this.billIndex = billIndex;
	}
	
	public int getStartIndex() {
		return this.startIndex;
	}
	
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}
	
	/**
	 * Returns the live map, not a copy, so a caller's changes show up in later getBaseDataJson
	 * calls.
	 */
	@SdkInternal
	public JSONObject getAllBaseDataJson() {
		return baseDataJson;
	}
	
	@SdkInternal
	public Object getBaseDataJson(String key) {
		return this.baseDataJson.get(key);
	}
	
	@SdkInternal
	public void setBaseDataJson(String key, Object value) {
		this.baseDataJson.put(key, value);
	}
	
	@SdkInternal
	public void clearBaseDataJson(){
		this.baseDataJson.clear();
	}
}
