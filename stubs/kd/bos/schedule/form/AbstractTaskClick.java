/*
 * Stand-in for the host platform: handles a click on a background task in the task centre. The task centre
 * creates it by class name, gives it the main page and the task's JobFormInfo, then calls click.
 */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {

    private IFormView mainView;

    private JobFormInfo jobFormInfo;

    /** The task was clicked; subclasses show what belongs to it. */
    public void click(ClickEventArgs e) {
    }

    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public void setJobFormInfo(JobFormInfo jobFormInfo) {
        this.jobFormInfo = jobFormInfo;
    }
}
