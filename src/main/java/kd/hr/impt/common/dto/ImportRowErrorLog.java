/*
 * Records an import error against a sheet and a row range. Each message's text is stored once in
 * the shared ImportLog's errorInfos map, and this object keeps only the String hash codes. setMsg
 * registers a message and getMsg rebuilds the text by looking those codes up in the same
 * ImportLog, so importLog must be set and msgHashCode created before either runs; the two
 * field-taking constructors do both. The static helper turns an exception into text for the user.
 */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.util.HIESUtil;

/**
 * hr-impt
 * 引入明细关联的错误信息
 */
public class ImportRowErrorLog implements Serializable {

    private static final long serialVersionUID = 8537879060759292506L;

    private static Log log = LogFactory.getLog(ImportRowErrorLog.class);

    /**
     * sheet名
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private String sheetName;

    /**
     * 开始行
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private int startIndex;

    /**
     * 结束行
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private int endIndex;

    /**
     * 错误行
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private int errorIndex;

    // 导入日志
    @JsonIgnore
    @JSONField(serialize = false)
    private ImportLog importLog;

    /**
     * 错误信息的hashCode集合，信息内容存于导入日志的errorInfos中
     */
    private Set<Integer> msgHashCode;

    /**
     * Leaves importLog and msgHashCode null, so setMsg and getMsg must not be called until both
     * are set through their setters. The JSON annotations on the other fields leave msgHashCode as
     * the only field without a skip marker.
     */
    public ImportRowErrorLog() {
    }

    /**
     * Uses startIndex as the error row too: new ImportRowErrorLog("Sheet1", 5, 8, msg, log) gives
     * errorIndex 5.
     */
    public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, String msg, ImportLog importLog) {
        initImportRowErrorLog(sheetName, startIndex, endIndex, startIndex, msg, importLog);
    }

    public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, int errorIndex, String msg, ImportLog importLog) {
        initImportRowErrorLog(sheetName, startIndex, endIndex, errorIndex, msg, importLog);
    }

    /**
     * Returns the formatted exception when the system parameter enables stack traces. Otherwise it
     * returns a localized generic failure message with " traceId:" and the current request's trace
     * id appended, so the detail can be found in the logs. Any failure while building the text,
     * including in the parameter lookup or the request context, is logged and null is returned
     * instead of an exception.
     */
    public static String getExceptionInfoWithSys(Throwable throwable)
    {
        try {
            boolean showStackTrace = SystemParamServiceHelper.isShowStackTrace();
            if (showStackTrace) {
                return HIESUtil.formatException(throwable);
            }
            String importErrMsg = ResManager.loadKDString("引入失败，请查日志分析", "ImportRowErrorLog_0", "hrmp-hies-import", new Object[0]);
            return importErrMsg + " traceId:" + RequestContext.get().getTraceId();
        } catch (Throwable e) {
            log.error(e);
        }
        return null;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getErrorIndex() {
        return errorIndex;
    }

    public void setErrorIndex(int errorIndex) {
        this.errorIndex = errorIndex;
    }


    /**
     * Joins the stored texts for each hash code, in the set's iteration order, with
     * HIESConstant.LINE_SEPARATOR between entries but not after the last. With three codes the
     * counter is 1 and 2 when a separator is added and 3 on the last entry, which gets none. An
     * empty code set gives an empty string. The counter is an AtomicInteger because the lambda can
     * only capture effectively final locals.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public String getMsg() {
        Set<Integer> msgHashCode = getMsgHashCode();
        if (CollectionUtils.isEmpty(msgHashCode))
            return "";
        StringBuilder builder    = new StringBuilder();
        AtomicInteger index      = new AtomicInteger(1);

        msgHashCode.forEach(code->{
            String info = importLog.getErrorInfos().get(code);
            builder.append(info);
            if (index.get() < msgHashCode.size()) {
                builder.append(HIESConstant.LINE_SEPARATOR);
            }
            index.getAndIncrement();
        });
        return builder.toString();
    }

    /**
     * Empty messages are ignored. The message's hashCode is the key into the ImportLog's shared
     * errorInfos map, and the text is stored only when no non-empty text is already under that
     * key, so the same message added by many rows is held there once. The hash set makes a
     * repeated add on one row log a no-op.
     */
    public void setMsg(String msg) {
        if (StringUtils.isEmpty(msg))
            return;
        int hashCode   = msg.hashCode();
        String errorInfo = importLog.getErrorInfos().get(hashCode);
        if(StringUtils.isEmpty(errorInfo)){
            importLog.getErrorInfos().put(hashCode,msg);
        }
        getMsgHashCode().add(hashCode);
    }

    public Set<Integer> getMsgHashCode() {
        return msgHashCode;
    }

    public void setMsgHashCode(Set<Integer> msgHashCode) {
        this.msgHashCode = msgHashCode;
    }

    private final void initImportRowErrorLog(String sheetName, int startIndex, int endIndex, int errorIndex, String msg, ImportLog importLog) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.errorIndex = errorIndex;
        this.importLog = importLog;
        // Created before setMsg, which adds to it; 16 is only the initial capacity.
        this.msgHashCode = new HashSet<>(16);
        // Runs last because setMsg reads importLog and msgHashCode, both assigned above.
        this.setMsg(msg);
    }

}
