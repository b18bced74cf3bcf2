/*
 * Opens the import task list when a scheduled task entry is clicked. click builds a list view of
 * hies_taskinfo limited to tasks created by the current user. It tags the view with the import
 * operation type and a permission app id and shows it in a new main tab. getParentView finds the
 * page that launched the job from its parent page id. When that page exists the list opens there,
 * otherwise on the main view.
 */
package kd.hr.impt.business;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.enu.OprType;

/**
 * 导入任务详情
 */

@ExcludeFromJacocoGeneratedReport
public class ImportTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hies_taskinfo");
        ListFilterParameter list = new ListFilterParameter();
        list.setFilter(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
        showParameter.setListFilterParameter(list);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("oprtype", OprType.IMPORT.getValue());
        showParameter.setCustomParam("checkRightAppId", "15NPDX/GJFOO");
        // A null result here means the job form info is missing or has a blank parent page id. The
        // view is fetched without its plugins.
        IFormView parentView = getParentView();
        if (parentView == null){
            this.getMainView().showForm(showParameter);
        }else {
            parentView.showForm(showParameter);
            // The form was shown on the parent view, so the main view forwards that view's queued
            // action in its own response.
            getMainView().sendFormAction(parentView);
        }
    }

    /**
     * 获取父页面
     * @return 父页面
     */
    public IFormView getParentView() {
        if (this.getJobFormInfo() != null && !StringUtils.isBlank(this.getJobFormInfo().getParentPageId())) {
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(this.getJobFormInfo().getParentPageId());
            return view;
        }
        return null;
    }


}
