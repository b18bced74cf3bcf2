/*
 * Import plugin that names one entity, lc_importkuaku, to be left out of the multi-entity database
 * transaction when the import context is initialised. After a transaction rollback, it reads the
 * entity numbers from the map of entities whose save operation had already been called.
 */
package kd.hr.impt.formplugin.plugindemo;

import java.util.HashSet;
import java.util.Set;

import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.AfterDbTanRollbackEventArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 *  @Description 排除不参与多实体事务的实体
 */
public class ExcludeMultiEntityDbTranPlugin extends HRDataBaseList implements HRImportPlugin {

	/**
	 * 初始化上下文
	 */
	@Override
	public void afterInitContext(AfterInitContextArgs args){

		// 排除不考虑集合事务的entity
		//1、不排除： do nothing
		//2、部分(单/多)排除：set.add
		//3、全部排除：直接在 afterInitContext 中 return
		Set<String> set = new HashSet<>();
		// One entity number is added, so exactly one entity is named for exclusion.
		set.add("lc_importkuaku");
		args.setExcludeMultiEntityDbTran(set);
	}

	/**
	 * 回滚后事件
	 */
	@Override
	public void afterDbTanRollback(AfterDbTanRollbackEventArgs args){

		// 可获取回滚时已经调用保存操作的entity
		Set<String> hasCallOpEntitys = args.getHasCallOpEntitys().keySet();

	}
}
