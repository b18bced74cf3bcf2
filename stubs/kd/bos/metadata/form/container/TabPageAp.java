/* Stand-in for the host platform: the design metadata of a tab page. */
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;

public class TabPageAp extends ControlAp<Container> {

    public TabPageAp() {
        super("tabpage");
    }
}
