/*
 * Models one conditional order that is filled field by field through setters. applyTimestamp
 * parses text timestamps into one of four Date fields chosen by an ActionType, and formatTime
 * renders those fields back as text. describeCondition turns the digit string in conditionCode,
 * together with threshold, volumeThreshold or conditionTime, into a readable rule.
 * copyFromSameOrder merges fields from another instance that has the same order number, and
 * compareTo sorts instances by order number.
 */
package app.model.portfolio;

import android.util.Log;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;

import java.util.Calendar;
import java.util.Date;

public class OrderCondition implements Comparable<OrderCondition> {
    private int        orderNumber;
    private String     remark =  "";
    /**
     * Status, prices, thresholds and quantity all start at -1 until their setter runs. The double
     * fields are initialised from the float literal -1.0f, which widens exactly to -1.0.
     */
    private int        status = -1;
    private FeedConfig.ReportCategory kind = FeedConfig.ReportCategory.NONE;
    private Date       createTime=null;
    private Date       executeTime=null;
    private Date       updateTime;
    /**
     * Only applyTimestamp with CONDITION sets this field, and describeCondition reads it for a
     * time condition.
     */
    private Date       conditionTime=null;
    private double     lastPrice = -1.0f;
    private double     triggerPrice = -1.0f;
    private double     threshold = -1.0f;
    private double     volumeThreshold = -1.0f;
    private int        quantity = -1;

    private String     tradeDesc = "";
    private String     conditionCode = "";

    public void setLastPrice(double v) {
        lastPrice = v;
    }

    public void setMessage(String v) {
    }

    /**
     * Copies the create, update and execute times, the trade description and the quantity, but
     * only when both objects carry the same order number, and returns whether it copied. Remark,
     * status, prices, condition code and conditionTime are left unchanged. A null argument throws.
     */
    public boolean copyFromSameOrder(OrderCondition another) {
        if (orderNumber == another.orderNumber) {
            createTime = another.createTime;
            tradeDesc = another.tradeDesc;
            quantity = another.quantity;
            updateTime = another.updateTime;
            executeTime = another.executeTime;
            return true;
        }
        return false;
    }


    /**
     * Reads conditionCode one character at a time. Digit 0 picks a price (0) or time (1)
     * condition. For a price condition, digit 1 picks the price source, digit 2 the comparison,
     * digit 3 whether a volume clause follows, and digits 4 and 5 that clause's side and
     * comparison. Example: "001101" gives "Last Done Price <= threshold AND Best Bid Volume <=
     * volumeThreshold".
     */
    public String describeCondition() {
        // An empty code throws StringIndexOutOfBoundsException here. A price code needs at least
        // four characters, and six when digit 3 is "1".
        String firstConditionCode = conditionCode.substring(0,1);
        StringBuilder sb = new StringBuilder();
        switch (firstConditionCode){
            case "0":{
                //price
                String second = conditionCode.substring(1,2);
                // A digit outside the listed cases appends nothing, and the rest of the text is
                // still built.
                switch (second){
                    case "0":{
                        sb.append("Last Done Price");
                    }break;
                    case "1":{
                        sb.append("Best Bid Price");
                    }break;
                    case "2":{
                        sb.append("Best Offer Price");
                    }break;
                }
                String third = conditionCode.substring(2,3);
                switch (third){
                    case "0":{
                        sb.append(" >= ");
                    }break;
                    case "1":{
                        sb.append(" <= ");
                    }break;
                    case "2":{
                        sb.append(" = ");
                    }break;
                }
                sb.append(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND,threshold));
                String ifVolCondition = conditionCode.substring(3,4);
                if(ifVolCondition.equals("1")){
                    sb.append(" AND ");
                    String volOpt = conditionCode.substring(4,5);
                    if(volOpt.equals("0")){
                        sb.append("Best Bid Volume");
                    }else if(volOpt.equals("1")){
                        sb.append("Best Offer Volume");
                    }
                    String eq = conditionCode.substring(5,6);
                    if(eq.equals("0")){
                        sb.append(" >= ");
                    }else if(eq.equals("1")){
                        sb.append(" <= ");
                    }
                    sb.append(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND,volumeThreshold));
                }

            }break;
            case "1":{
                //time
                sb.append(FormatUtil.formatDate(conditionTime, "EEEE, dd MMM yyyy HH:mm"));
            }break;
            default:{
                sb.append("Unable Parse Condition");
            }break;
        }
        return sb.toString();
    }

    public int getOrderNumber() {
        return orderNumber;
    }


    public double getLastPrice() {
        return lastPrice;
    }

    public String getTradeDesc() {
        return tradeDesc;
    }

    public String getRemark() {
        return remark;
    }

    public double getTriggerPrice() {
        return triggerPrice;
    }


    public void setKind(FeedConfig.ReportCategory v) {
    }

    public void setConditionCode(String c){
        conditionCode = c;
    }


    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setTriggerPrice(double d) {
        triggerPrice = d;

    }


    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Does nothing for null, empty or the literal text "null". Otherwise it parses into the field
     * that tof selects, and CREATE, UPDATE and EXECUTE expect the yyyy-MM-dd HH:mm:ss layout.
     */
    public void applyTimestamp(String value, FeedConfig.ActionType tof) {
        if (value != null) {
            if (value.length() > 0 && !value.equals("null")) {
                switch (tof) {
                    case CREATE:

                        createTime = FormatUtil.parseDate(value, "yyyy-MM-dd HH:mm:ss");

                        break;
                    case UPDATE:

                        updateTime = FormatUtil.parseDate(value, "yyyy-MM-dd HH:mm:ss");

                        break;
                    case EXECUTE:

                        executeTime = FormatUtil.parseDate(value, "yyyy-MM-dd HH:mm:ss");

                        break;
                    case CONDITION:
                        // Takes the hour as the characters from index 12 (index 11 in secondary
                        // mode) up to the first colon. In the "dd MMM yyyy" layout the date and its
                        // trailing space fill exactly 12 characters, in "yyyy-MM-dd" they fill 11.
                        // A shorter value, or one with no colon, throws here.
                        String hour = value.substring(StockData.secondaryMode.isActive() ? 11 : 12,value.indexOf(":"));
                        if(StockData.secondaryMode.isActive()){
                            conditionTime = FormatUtil.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                        }else{
                            conditionTime = FormatUtil.parseDate(value, "dd MMM yyyy HH:mm:ss");
                        }
                        // When the hour text is "24", one day is taken from whatever parseDate
                        // produced. On day 1 the day becomes 0, which the lenient Calendar turns
                        // into the last day of the previous month.
                        if(hour.equals("24")){
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(conditionTime);
                            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)-1);
                            conditionTime = cal.getTime();
                        }
                        break;
                }

            }
        }
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setThreshold(double d) {
        threshold = d;
    }

    public void setTradeDesc(String tradeDesc) {
        this.tradeDesc = tradeDesc;
    }

    /**
     * Renders the chosen timestamp as dd MMM yyyy HH:mm. Any exception, including the one a null
     * tof raises at the switch, is logged under the tag "Conditional", and the method then returns
     * "-", as it also does when no case matches.
     */
    public String formatTime(FeedConfig.ActionType tof) {
        try {
            switch (tof) {
                case CREATE:
                    return FormatUtil.formatDate(createTime, "dd MMM yyyy HH:mm");
                case UPDATE:
                    return FormatUtil.formatDate(updateTime, "dd MMM yyyy HH:mm");
                case EXECUTE:
                    return FormatUtil.formatDate(executeTime, "dd MMM yyyy HH:mm");
                case CONDITION:
                    return FormatUtil.formatDate(conditionTime, "dd MMM yyyy HH:mm");
            }
        } catch (Exception e) {
            Log.e("Conditional", e.getCause() + " " + e.getMessage());
        }
        return "-";
    }

    /**
     * Sorts ascending by order number, and equal numbers compare as 0 whatever the other fields
     * hold. Comparing the values directly, instead of subtracting them, cannot overflow.
     */
    @Override
    public int compareTo(OrderCondition another) {
        return (getOrderNumber() > another.getOrderNumber() ? 1 : (getOrderNumber() < another.getOrderNumber() ? -1 : 0));
    }


    public void setOrderNumber(int i) {
        orderNumber = i;
    }

    public void setVolumeThreshold(double d) {
        volumeThreshold = d;

    }
}
