/*
 * Holds one push message with its title, body, id, priority and sent and received times. Dates
 * come in as yyyy-MM-dd HH:mm:ss.SSS text and go out in dd MMM yyyy HH:mm:ss.SSS form, both
 * through formatters shared by all instances.
 */
package id.co.belviria.postmaterial.connection.cloudmessaging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PushMessage {


    private static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");

    private String title = null;
    private String body = null;
    private String id = null;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    private int priority = 0;
    private Date sentDate = null;
    private Date receivedDate = null;

    public String getTitle() {
        return title;
    }



    public String getBody() {
        return body;
    }

    public String getId() {
        return id;
    }


    /**
     * Text that fails to parse, including null, clears the date rather than keeping an earlier
     * value.
     */
    public void setSentDate(String dateString) {
        try {
            sentDate = isoFormat.parse(dateString);
        } catch (Exception e) {
            sentDate = null;
        }
    }

    public int getPriority() {
        return priority;
    }


    public void setReceivedDate(String dateString) {
        try {
            receivedDate = isoFormat.parse(dateString);
        } catch (Exception e) {
            receivedDate = null;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public void setBody(String body) {
        this.body = body;
    }


    public void setId(String id) {
        this.id = id;
    }

    /**
     * Formatting a null date throws, so this returns an empty string when setSentDate was never
     * called or failed to parse.
     */
    public String getSentDate() {
        try {
            return displayFormat.format(sentDate);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same empty-string fallback as getSentDate.
     */
    public String getReceivedDate() {
        try {
            return displayFormat.format(receivedDate);
        } catch (Exception e) {
            return "";
        }
    }


}
