package app.model.corporate;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import app.common.FormatUtil;

/**
 * One entry of the corporate-action news list (Gson, OverviewFragment).
 */
public class CorporateAction {
    @SerializedName("actionType")
    public String actionType;
    @SerializedName("date")
    public String date;
    private transient Date parsedDate;

    /**
     * Parses the date text. A missing or unparsable date leaves getDate null.
     */
    public static void resolveDates(CorporateAction action) {
        if (action.date != null) {
            action.parsedDate = FormatUtil.parseDate(action.date, "yyyy-MM-dd");
        }
    }

    public Date getDate() { return parsedDate;}

    /** The date as shown next to the action type, e.g. "05 Mar 2018". */
    public String getDateText() { return FormatUtil.formatDate(parsedDate, "dd MMM yyyy");}
}
