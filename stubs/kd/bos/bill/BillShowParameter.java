/*
 * Stand-in for the host platform: open parameters of a bill.
 */
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {

    private static final long serialVersionUID = 1L;
}
