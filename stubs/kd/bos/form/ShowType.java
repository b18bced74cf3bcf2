/* Stand-in for the host platform: how a page is shown (the stand-in runtime records it). */
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    InContainer
}
