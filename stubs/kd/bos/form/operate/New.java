/*
 * Stand-in for the host platform: the "new" operation. On a list it opens the list's bill page as a child,
 * lets the subclass prepare the show parameter, and creates the new page's data; on a bill page it creates
 * new data in the page itself.
 */
package kd.bos.form.operate;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class New extends FormOperate {

    @Override
    public void execute() {
        if (!(getView() instanceof IListView)) {
            createNewData(getView());
            getView().updateView();
            return;
        }
        FormShowParameter own = getView().getFormShowParameter();
        FormShowParameter parameter = new FormShowParameter();
        if (own instanceof ListShowParameter && ((ListShowParameter) own).getBillFormId() != null) {
            parameter.setFormId(((ListShowParameter) own).getBillFormId());
        } else {
            parameter.setFormId(own.getFormId());
        }
        initListShowParameter(parameter);
        ((FormView) getView()).showForm(parameter, this::createNewData);
    }

    /** Prepares the show parameter of the new page: it opens in the app of this page. */
    protected void initListShowParameter(FormShowParameter parameter) {
        parameter.setAppId(getView().getFormShowParameter().getAppId());
    }

    /** Creates the data of the new page. */
    protected void createNewData(IFormView formView) {
        formView.getModel().createNewData();
    }
}
