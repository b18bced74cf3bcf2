/* Stand-in for the host platform: the base of HR operation plug-ins; the operation plug-in base as it is. */
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class HRDataBaseOp extends AbstractOperationServicePlugIn {
}
