/*
 * Stand-in for the host platform: the session of the in-process host, holding the open pages by page id.
 * open builds a page from its form metadata (a list page, a report page or a plain page), fills the show
 * parameter's app and root page ids, and runs the page's open events.
 */
package kd.bos.mvc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, FormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page of this id, or null (no plug-in event is fired). */
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Opens a top page. */
    public FormView open(FormShowParameter parameter) {
        return open(parameter, null, null);
    }

    /**
     * Opens a page as a child of parent (or a top page when parent is null); newData, if given, creates
     * its data instead of the model. A list opened without a form id shows its billFormId with no plug-ins.
     */
    public FormView open(FormShowParameter parameter, FormView parent, Consumer<IFormView> newData) {
        String formId = parameter.getFormId();
        if (formId == null && parameter instanceof ListShowParameter) {
            formId = ((ListShowParameter) parameter).getBillFormId();
        }
        FormMetadata metadata = FormMetadata.load(formId);
        if (parameter.getAppId() == null) {
            parameter.setAppId(parent != null && parent.getFormShowParameter().getAppId() != null
                    ? parent.getFormShowParameter().getAppId() : metadata.getAppId());
        }
        String pageId = UUID.randomUUID().toString().replace("-", "");
        if (parent != null) {
            parameter.setRootPageId(parent.getFormShowParameter().getRootPageId());
        } else {
            parameter.setRootPageId(pageId);
        }
        FormView view;
        if ("list".equals(metadata.getType()) || parameter instanceof ListShowParameter) {
            view = new ListView(pageId, parameter, metadata, parent);
        } else if ("report".equals(metadata.getType())) {
            view = new ReportView(pageId, parameter, metadata, parent);
        } else {
            view = new FormView(pageId, parameter, metadata, parent);
        }
        views.put(pageId, view);
        view.open(newData);
        return view;
    }

    /** Forgets a closed page. */
    public void remove(String pageId) {
        views.remove(pageId);
    }
}
