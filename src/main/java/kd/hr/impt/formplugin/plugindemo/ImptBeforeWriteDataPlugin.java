/*
 * Fills the sheets of a downloaded import template with sample rows. For each entity in the field
 * index, it builds a fixed number of rows. Each row is an ordered map from column index to a cell
 * description that holds the field key, the column, a default text value and a new cell style. The
 * whole map, keyed by entity, is then handed back to the event args.
 */
package kd.hr.impt.formplugin.plugindemo;

import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 *  @Description 本插件提供创建下载模板时可以设置数据
 */
public class ImptBeforeWriteDataPlugin extends HRDataBaseList implements HRImportPlugin {

	@Override
	public void beforeWriteData(BeforeWriteDataEventArgs args) {


		// 1.创建Map<String,List<Map<Integer,Map<String,Object>>>>
		Map<String, List<Map<Integer, Map<String, Object>>>> data = Maps.newHashMapWithExpectedSize(6);

		// 2.遍历entityName
		args.getEntityFieldsIndex().forEach((enti, field) -> {

			/*
			 * 1）外层List<>包含sheet需要的数据行
			 * 2）num是临时取数,实际业务实现
			 * 3）hashMap是当前行的数据
			 */

			// 实际业务实现
			int num = 10;

			List<Map<Integer, Map<String, Object>>> list = new LinkedList<>();
			for (int i = 0; i < num; i++) {

				// A linked map keeps cells in the iteration order of the field index; it is keyed
				// by the column index (val), not the field key.
				Map<Integer, Map<String, Object>> hashMap = Maps.newLinkedHashMapWithExpectedSize(field.size());

				field.forEach((key, val) -> {
					// 构建每一列数据
					Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(6);

					valueMap.put("key", key);

					valueMap.put("col", val);

					// 设置字段的默认值
					Object value = "hello";
					// Date, date-time and age fields get text their type can parse; every other
					// field gets the same placeholder string.
					if (key.equals("datefield")) {
						value = "2022-02-01";
					} else if (key.equals("datetimefield")) {
						value = "2022-02-01 05:05:05";
					}else if(key.equals("age")){
						value = "11";
					}
					valueMap.put("val", value);
					// A fresh style is created for every cell, so 10 rows of 5 fields create 50
					// styles for that entity.
					valueMap.put("style", args.getSheetStyle().createCellStyle());
					hashMap.put(val, valueMap);
				});

				list.add(hashMap);
			}
			data.put(enti, list);
		});

		args.setData(data);
	}
}
