/* Stand-in for the host platform: a multi-choice drop-down field; its value joins the chosen item values with ",". */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
