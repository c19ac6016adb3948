package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

/** Host stand-in: show parameter of a bill form. */
public class BillShowParameter extends BaseShowParameter {
}
