package kd.bos.bill;

/** Host stand-in: the status a form is opened in. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
