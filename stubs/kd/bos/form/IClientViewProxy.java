/* Stand-in for the host platform: queues actions for the page's client. */
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
