/*
 * Holds one warrant row as plain fields with getters and setters. Each getter returns what its
 * setter last stored, with null dates and a count of 0 until they are set.
 */
package app.model.corporate;

import java.util.Date;

/**
 * One warrant row (JsonParser.parseWarrants, shown by FieldsAdapter3).
 */
public class PaymentSchedule {
    private String label;
    private int count;
    private Date recordDate;
    /**
     * Dates are kept by reference, so changing a Date after setting it changes this row as well.
     */
    private Date cumDate;
    private Date exDate;
    private Date paymentDate;

    public String getLabel() { return label;}
    public void setLabel(String label) { this.label = label;}
    public int getCount() { return count;}
    public void setCount(int count) { this.count = count;}
    public Date getRecordDate() { return recordDate;}
    public void setRecordDate(Date recordDate) { this.recordDate = recordDate;}
    public Date getCumDate() { return cumDate;}
    public void setCumDate(Date cumDate) { this.cumDate = cumDate;}
    public Date getExDate() { return exDate;}
    public void setExDate(Date exDate) { this.exDate = exDate;}
    public Date getPaymentDate() { return paymentDate;}
    public void setPaymentDate(Date paymentDate) { this.paymentDate = paymentDate;}
}
