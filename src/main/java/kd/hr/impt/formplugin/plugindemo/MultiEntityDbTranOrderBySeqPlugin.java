/*
 * Import plugin that fixes the save order of the entities in the multi-entity transaction and
 * links records across them before saving. At context initialisation, it replaces the default
 * sequence with lc_importtest1, lc_importtest3, lc_importtest2. Before the save operation, for
 * each map-shaped item, it points bd2 of the first lc_importtest3 record at the first
 * lc_importtest2 record.
 */
package kd.hr.impt.formplugin.plugindemo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 *  @Description 参与多实体事务的实体，按顺序一次调用保存，beforeCallOperation设置依赖关系
 */
public class MultiEntityDbTranOrderBySeqPlugin extends HRDataBaseList implements HRImportPlugin {

	/**
	 * 初始化上下文
	 */
	@Override
	public void afterInitContext(AfterInitContextArgs args){
		// 定义子实体执行save的顺序中多实体事务
		// do nothing：子实体保存顺序，为子实体在主实体注册entity的顺序，
		List<String> multiEntityDbTranSeq = args.getMultiEntityDbTranSeq();
		// Clearing first drops the default registration order, so only the three entities added
		// below are in the sequence.
		multiEntityDbTranSeq.clear();
		multiEntityDbTranSeq.add("lc_importtest1");
		multiEntityDbTranSeq.add("lc_importtest3");
		multiEntityDbTranSeq.add("lc_importtest2");
	}

	/**
	 * 调用插件操作事件
	 */
	@Override
	public void beforeCallOperation(BeforeCallOperationEventArgs args){

		//  默认会将保存操作中的dynamicObjects中参与事务的实体，同一个实体的数据打包成一组，按saveSeq的顺序循环保存如果需要实现参与事务的实体间设置依赖关系，需要在保存前形成完整的依赖关系
		for (Object ob : args.getDynamicObjects()) {
			// Items that are not maps are skipped; each map is keyed by entity number with a list
			// of that entity's records, and get(0) needs at least one record in both lists.
			if (ob instanceof Map) {
				Map<String,Object> f = (Map) ob;

				List<DynamicObject> collection3 = (List<DynamicObject>) f.get("lc_importtest3");
				List<DynamicObject> collection2 = (List<DynamicObject>) f.get("lc_importtest2");
				collection3.get(0).set("bd2",collection2.get(0));
			}

		}
	}

}
