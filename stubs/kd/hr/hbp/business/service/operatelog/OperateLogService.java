/* Stand-in for the host platform: the operation log; an entry is written to the host's log (stderr) with the current user. */
package kd.hr.hbp.business.service.operatelog;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OperateLogService {

    private static final Log LOG = LogFactory.getLog(OperateLogService.class);

    public static void commonWriteLog(String operationName, String operationDesc, String formId, String appId) {
        RequestContext rc = RequestContext.get();
        LOG.info("operate log: user={}({}), app={}, form={}, operation={}, description={}", rc.getUserName(),
                rc.getCurrUserId(), appId, formId, operationName, operationDesc);
    }
}
