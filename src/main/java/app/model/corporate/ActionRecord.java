package app.model.corporate;

import java.util.Date;

/**
 * One rights row (JsonParser.parseSplits, shown by FieldsAdapter4).
 */
public class ActionRecord {
    private String actionLabel;
    private int ratioFrom;
    private int ratioTo;
    private int roundNumber;
    private Date cumDate;
    private Date exDate;
    private Date recordingDate;
    private Date distributeDate;
    private Date allotDate;

    public String getActionLabel() { return actionLabel;}
    public void setActionLabel(String actionLabel) { this.actionLabel = actionLabel;}
    public int getRatioFrom() { return ratioFrom;}
    public void setRatioFrom(int ratioFrom) { this.ratioFrom = ratioFrom;}
    public int getRatioTo() { return ratioTo;}
    public void setRatioTo(int ratioTo) { this.ratioTo = ratioTo;}
    public int getRoundNumber() { return roundNumber;}
    public void setRoundNumber(int roundNumber) { this.roundNumber = roundNumber;}

    // JsonParser.parseSplits passes "cumdate", "exdate" and "recorddate" to setStartDate,
    // setCumDate and setExDate (the names CorporateEvent uses for the same three keys), while
    // FieldsAdapter4 shows them through getCumDate, getExDate and getRecordingDate. Each setter
    // stores the date its key names, so every column shows its own date.
    public Date getCumDate() { return cumDate;}
    public void setStartDate(Date cumDate) { this.cumDate = cumDate;}
    public Date getExDate() { return exDate;}
    public void setCumDate(Date exDate) { this.exDate = exDate;}
    public Date getRecordingDate() { return recordingDate;}
    public void setExDate(Date recordingDate) { this.recordingDate = recordingDate;}

    public Date getDistributeDate() { return distributeDate;}
    public void setDistributeDate(Date distributeDate) { this.distributeDate = distributeDate;}
    public Date getAllotDate() { return allotDate;}
    public void setAllotDate(Date allotDate) { this.allotDate = allotDate;}
}
