package app.model.corporate;

import java.util.Date;

/**
 * One bonus-share row (JsonParser.parseBonusShares, shown by FieldsAdapter).
 */
public class CorporateEvent {
    private String label;
    private int ratioFrom;
    private int ratioTo;
    // JsonParser.parseBonusShares stores "cumdate", "exdate" and "recorddate" under startDate,
    // cumDate and exDate, and FieldsAdapter reads them back the same way for its Cum Date, Ex. Date
    // and Rec. Date columns.
    private Date startDate;
    private Date cumDate;
    private Date exDate;
    private Date paymentDate;

    public String getLabel() { return label;}
    public void setLabel(String label) { this.label = label;}
    public int getRatioFrom() { return ratioFrom;}
    public void setRatioFrom(int ratioFrom) { this.ratioFrom = ratioFrom;}
    public int getRatioTo() { return ratioTo;}
    public void setRatioTo(int ratioTo) { this.ratioTo = ratioTo;}
    public Date getStartDate() { return startDate;}
    public void setStartDate(Date startDate) { this.startDate = startDate;}
    public Date getCumDate() { return cumDate;}
    public void setCumDate(Date cumDate) { this.cumDate = cumDate;}
    public Date getExDate() { return exDate;}
    public void setExDate(Date exDate) { this.exDate = exDate;}
    public Date getPaymentDate() { return paymentDate;}
    public void setPaymentDate(Date paymentDate) { this.paymentDate = paymentDate;}
}
