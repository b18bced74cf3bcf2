/*
 * Stand-in for the host platform: the base of an operation plug-in. The operation service calls, in order,
 * onPreparePropertys, onAddValidators and (after validation) beginOperationTransaction; each does nothing here.
 */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
