/*
 * Holds one dividend row as plain fields with getters and setters and no checks. Each getter
 * returns whatever its setter last stored, so dates stay null and status stays 0 until they are
 * set.
 */
package app.model.corporate;

import java.util.Date;

/**
 * One dividend row (JsonParser.parseDividends, shown by FieldsAdapter2).
 */
public class ActionSchedule {
    private String code;
    private String description;
    private String label;
    private int status;
    /**
     * Dates are stored and returned by reference, so changing a Date after setting it also changes
     * this row.
     */
    private Date cumDate;
    private Date exDate;
    private Date paymentDate;
    private Date recordDate;

    public String getCode() { return code;}
    public void setCode(String code) { this.code = code;}
    public String getDescription() { return description;}
    public void setDescription(String description) { this.description = description;}
    public String getLabel() { return label;}
    public void setLabel(String label) { this.label = label;}
    public int getStatus() { return status;}
    public void setStatus(int status) { this.status = status;}
    public Date getCumDate() { return cumDate;}
    public void setCumDate(Date cumDate) { this.cumDate = cumDate;}
    public Date getExDate() { return exDate;}
    public void setExDate(Date exDate) { this.exDate = exDate;}
    public Date getPaymentDate() { return paymentDate;}
    public void setPaymentDate(Date paymentDate) { this.paymentDate = paymentDate;}
    public Date getRecordDate() { return recordDate;}
    public void setRecordDate(Date recordDate) { this.recordDate = recordDate;}
}
