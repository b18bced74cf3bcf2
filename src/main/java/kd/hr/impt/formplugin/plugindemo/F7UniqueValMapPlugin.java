/*
 * Import plugin for a child entity whose unique value comes through an F7 reference. Before
 * validation, it hands the framework two maps keyed by entity number that tie number2 to the F7
 * field simplebd. After child data loads, it copies simplebd.number2 into number2 on each loaded
 * object, so the field registered as the unique value holds the referenced value.
 */
package kd.hr.impt.formplugin.plugindemo;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 *  @Description 下级标识字段作为唯一值，存在F7关联
 */
public class F7UniqueValMapPlugin extends HRDataBaseList implements HRImportPlugin {

	/**
	 * 数据处理前事件
	 */
	@Override
	public void beforeValidate(BeforeValidateEventArgs args){

		// The outer map is keyed by entity number; computeIfAbsent below creates the inner map the
		// first time an entity number is used.
		Map<String, Map<String, String>> f7ExtUniqueValMap = Maps.newHashMapWithExpectedSize(6);

		/*
		 * 子实体唯一值字段是否是F7关联
		 */
		// map is entitynumber and (uniquevalmap: uniquevalfield, f7field)
		Map<String, String> map = f7ExtUniqueValMap.computeIfAbsent("lc_importtest1",val->Maps.newHashMapWithExpectedSize(3));
		map.put("simplebd","number2");

		args.setF7ExtUniqueValMap(f7ExtUniqueValMap);

		/*
		 * 父实体唯一值字段是否是F7关联
		 */
		// map is  importEntityNumber, extUniqueFiled
		Map<String, String> entityExtUniqueValMap = Maps.newHashMapWithExpectedSize(3);
		entityExtUniqueValMap.put("lc_importtest1","number2");
		args.setEntityExtUniqueValMap(entityExtUniqueValMap);

	}

	/**
	 * 加载子实体的数据后事件
	 */
	@Override
	public void afterLoadEntity(AfterLoadEntityEventArgs args){
		// getListDys yields groups of loaded objects; every object in every group has number2
		// overwritten with the value read through the simplebd reference path.
		args.getListDys().forEach(dys->{
			for (DynamicObject dy : dys) {
				Object f7Attr = dy.get("simplebd.number2");
				dy.set("number2",f7Attr);
			}
		});

	}
}
