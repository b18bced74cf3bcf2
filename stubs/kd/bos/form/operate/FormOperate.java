/*
 * Stand-in for the host platform: an operation of a page, run when a button with an operation key is
 * clicked. Its type (from the form metadata) says what it does after the plug-ins allowed it: "close"
 * closes the page, "refresh" refreshes it, anything else ("donothing") leaves the work to the plug-ins.
 */
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate {

    private String operateKey;

    private String type;

    private IFormView view;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Does the operation's own work. */
    public void execute() {
        if ("close".equals(type)) {
            view.close();
        } else if ("refresh".equals(type)) {
            view.refresh();
        }
    }
}
