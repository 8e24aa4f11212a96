/*
 * Identity of a security made of a code, an asset class and a name, all mutable. toString joins
 * them as code, " - ", name, then the class in parentheses.
 */
package app.model;

import app.common.FeedConfig;

public class Security  {

    private String code;
    private FeedConfig.ReportCategory assetClass;
    private String name;

    /**
     * Starts with an empty code and name and the NONE class, so no field is null.
     */
    public Security() {
        this("", FeedConfig.ReportCategory.NONE,"");
    }

    public void setCode(String c) {this.code = c;}
    public String getCode() { return code;}
    public String getName() { return name;}

    /**
     * A null field prints as "null" through string concatenation rather than throwing.
     */
    @Override
    public String toString() { return code + " - " + name +  " (" + assetClass + ")"; }

    public Security(String code,
                    FeedConfig.ReportCategory type,
                    String name) {
        this.code = code;
        this.assetClass = type;
        this.name = name;
    }

    public FeedConfig.ReportCategory getAssetClass() { return assetClass;}

    public void setName(String na) { this.name = na;}

    public void setAssetClass(FeedConfig.ReportCategory assetClass) { this.assetClass = assetClass;}

}
