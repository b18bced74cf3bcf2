/* Stand-in for the host platform: the root control of a page; its items are the page's top controls. */
package kd.bos.form.container;

public class FormRoot extends Container {
}
