/*
 * Import plugin that narrows the template drop-down: before the list is shown, it supplies one
 * filter that keeps only templates whose number is in a fixed two-value list.
 */
package kd.hr.impt.formplugin.plugindemo;

import java.util.LinkedList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * 导入模板下拉列表展示前事件,BeforeShowTemplateSelectListEvent
 */
public class beforeShowTemplateSelectListEventPlugin extends HRDataBaseList implements HRImportPlugin {
	@Override
	public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
		List<QFilter> qFilterList = new LinkedList<>();
		qFilterList.add(new QFilter("number", "in",new Object[] {"337","338"}));
		args.setqFilterList(qFilterList);
	}
}
