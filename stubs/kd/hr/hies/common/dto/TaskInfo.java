/*
 * Stand-in for the host platform: the figures and logs of an import task, written to its hies_taskinfo record by
 * TaskInfoHelper.doUpdate (a field left null is not written).
 */
package kd.hr.hies.common.dto;

import java.util.Date;

import kd.hr.hies.common.enu.TaskResult;
import kd.hr.hies.common.enu.TaskState;

public class TaskInfo {

    private Long id;
    private TaskState status;
    private TaskResult result;
    private Integer totalamount;
    private Integer sucamount;
    private Integer failamount;
    private Integer progress;
    private Integer totalcost;
    private Date etime;
    private Date inttime;
    private String alldatafileurl;
    private String errdatafileurl;
    private String datavalidlog;
    private String systemerrlog;
    private String performancelog;
    private String pluginrunlog;
    private String extparam;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public TaskState getStatus() {
        return status;
    }

    public void setStatus(TaskState status) {
        this.status = status;
    }

    public TaskResult getResult() {
        return result;
    }

    public void setResult(TaskResult result) {
        this.result = result;
    }

    public Integer getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(int totalamount) {
        this.totalamount = totalamount;
    }

    public Integer getSucamount() {
        return sucamount;
    }

    public void setSucamount(int sucamount) {
        this.sucamount = sucamount;
    }

    public Integer getFailamount() {
        return failamount;
    }

    public void setFailamount(int failamount) {
        this.failamount = failamount;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Integer getTotalcost() {
        return totalcost;
    }

    public void setTotalcost(int totalcost) {
        this.totalcost = totalcost;
    }

    public Date getEtime() {
        return etime;
    }

    public void setEtime(Date etime) {
        this.etime = etime;
    }

    public Date getInttime() {
        return inttime;
    }

    public void setInttime(Date inttime) {
        this.inttime = inttime;
    }

    public String getAlldatafileurl() {
        return alldatafileurl;
    }

    public void setAlldatafileurl(String alldatafileurl) {
        this.alldatafileurl = alldatafileurl;
    }

    public String getErrdatafileurl() {
        return errdatafileurl;
    }

    public void setErrdatafileurl(String errdatafileurl) {
        this.errdatafileurl = errdatafileurl;
    }

    public String getDatavalidlog() {
        return datavalidlog;
    }

    public void setDatavalidlog(String datavalidlog) {
        this.datavalidlog = datavalidlog;
    }

    public String getSystemerrlog() {
        return systemerrlog;
    }

    public void setSystemerrlog(String systemerrlog) {
        this.systemerrlog = systemerrlog;
    }

    public String getPerformancelog() {
        return performancelog;
    }

    public void setPerformancelog(String performancelog) {
        this.performancelog = performancelog;
    }

    public String getPluginrunlog() {
        return pluginrunlog;
    }

    public void setPluginrunlog(String pluginrunlog) {
        this.pluginrunlog = pluginrunlog;
    }

    public String getExtparam() {
        return extparam;
    }

    public void setExtparam(String extparam) {
        this.extparam = extparam;
    }
}
