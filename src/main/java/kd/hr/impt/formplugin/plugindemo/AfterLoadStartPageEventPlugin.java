/*
 * Turns on two options when the import start page loads: choosing a model view and choosing model
 * items.
 */
package kd.hr.impt.formplugin.plugindemo;

import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * 开始页面加载事件插件
 */
public class AfterLoadStartPageEventPlugin extends HRDataBaseList implements HRImportPlugin {

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        args.setEnableSelectModelView(true);
        args.setEnableSelectModelItem(true);
    }
}
