/*
 * Holds one security entry with a tradable flag, a lot size and a selection flag that starts
 * false. Code, name and asset class live in a Security that each Holding creates for itself, and
 * the matching accessors read from it or write to it.
 */
package app.model;

import app.common.FeedConfig;

public class Holding {
    private Security security;
    private boolean tradable;
    private int lotSize;

    private boolean selected = false;

    /**
     * Delegates to the full constructor with an empty code and name, the NONE category, lot size
     * zero and tradable false.
     */
    public Holding() {

        this("", FeedConfig.ReportCategory.NONE, "",
                0L, 0, "", false, false,
                0, 0.0, "");
    }

    public void setSelected(boolean b) { selected = b; }
    public int getLotSize() { return lotSize;}
    public String getCode() { return security.getCode();}
    public String getName() { return security.getName();}
    public boolean isSelected() { return selected;}
    public boolean isTradable() { return tradable;}

    public Holding(String code,
            FeedConfig.ReportCategory type,
            String name,
            long time,
            int quantity,
            String depository,
            boolean netBuy,
            boolean isTradable,
            int lotSize,
            double lastPrice,
            String symbol) {
        // A new Security is built for each Holding, and no accessor hands it out, so setAssetClass
        // changes only this holding's copy.
        security = new Security(code,type,name);
        tradable = isTradable;
        this.lotSize = lotSize;
    }

    public FeedConfig.ReportCategory getAssetClass() { return security.getAssetClass();}
    public void setAssetClass(FeedConfig.ReportCategory a) { security.setAssetClass(a);}

}
