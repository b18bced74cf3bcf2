/* Stand-in for the host platform: the type of a bill entity, with the name of its bill number field. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billNo = "billno";

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
