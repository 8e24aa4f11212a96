/*
 * Node in a tree of tracked order entries, each holding a dotted code string plus label, detail,
 * depth, index and a list of children. setCode caches where the first three dots fall. getHead,
 * getSuffix and getFormattedValue cut the code at those cached positions and return "..." when the
 * cut fails. Sorting is by timestamp.
 */
package app.model.portfolio;

import app.common.FeedConfig;
import app.common.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderTrack implements Comparable<OrderTrack>{
    private long timestamp=0L;
    private String  code="";
    private String  label="";
    private String detail="";
    private int depth=0;
    private int index=0;
    private List<OrderTrack> children=new ArrayList<OrderTrack>();
    /**
     * Set only by setCode. They stay 0 until it runs, and a missing dot gives -1.
     */
    private int firstDot, secondDot, thirdDot;
    public void setTimestamp(long time) {
        timestamp=time;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public void setLabel(String v) {
        label=v;
    }
    public String getCode() {
        return code;
    }
    /**
     * Parses everything after the third dot as a number. Example: for code "A.B.O.12.5", thirdDot
     * is 5, so "12.5" is parsed and formatted.
     */
    public String getFormattedValue() {
        try {
            double value = Double.parseDouble(code.substring(thirdDot+1));
            return FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, value);
        } catch (Exception e){
            return "...";
        }
    }
    public String getDetail() {
        return detail;
    }
    /**
     * With no dot, firstDot is -1, so substring throws and the method returns "...".
     */
    public String getHead() {
        try {
            return code.substring(0, firstDot);
        } catch (Exception e) {
            return "...";
        }
    }
    public String getLabel() { return label; }
    public int getIndex() { return index; }
    public int getDepth() { return depth; }
    public void setIndex(int i) { index = i; }
    public void setDetail(String v) { detail=v; }

    public List<OrderTrack> getChildren() { return children; }
    /**
     * code is assigned before the try, so a null argument still replaces it. The
     * NullPointerException from indexOf is then caught, and the old dot positions are kept.
     */
    public void setCode(String c) {
        code=c;
        try {
            firstDot = c.indexOf(".", 0);
            secondDot = c.indexOf(".", firstDot + 1);
            thirdDot = c.indexOf(".", secondDot+1);
        } catch (Exception e) {
            FormatUtil.placeholder("ModelOrderTrack","exception "+e.getMessage());
        }
    }
    public void setDepth(int v) { depth=v; }
    /**
     * Returns the text between the second and third dots with every "O" turned into "S", so
     * "A.B.O.12.5" yields "S". A missing third dot makes thirdDot -1, substring throws, and the
     * result is "...".
     */
    public String getSuffix() {
        try {
            return code.substring(secondDot+1, thirdDot).replace("O","S");
        } catch (Exception e) {
            return "...";
        }
    }
    @Override
    public int compareTo(OrderTrack another) {
        return (getTimestamp() > another.getTimestamp() ? 1 : (getTimestamp() < another.getTimestamp() ? -1 : 0));
    }

}
