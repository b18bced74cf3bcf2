/* Stand-in for the host platform: a page seen by its plug-ins (controls, model, page cache, client actions). */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    <T extends Control> T getControl(String key);

    Control getRootControl();

    void createControlIndex(List<Control> controls);

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void refresh();

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void download(String url);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void sendFormAction(IFormView view);
}
