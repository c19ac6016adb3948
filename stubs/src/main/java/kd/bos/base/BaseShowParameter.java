package kd.bos.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;

/** Host stand-in: show parameter of a base data form: which record, in which status. */
public class BaseShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public void setBillStatus(BillOperationStatus billStatus) { this.billStatus = billStatus; }
}
