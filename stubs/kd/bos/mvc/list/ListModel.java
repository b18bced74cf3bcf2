/* Stand-in for the host platform: the query state of a list (how many records its filters match). */
package kd.bos.mvc.list;

public class ListModel {

    private int billDataCount;

    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }
}
