/* Stand-in for the host platform: one message an operation reports about a data object. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
