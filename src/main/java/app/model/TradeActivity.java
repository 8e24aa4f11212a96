/*
 * Holds per-security trade counts split into domestic or foreign and buy or sell, with a
 * frequency, volume and value for each of the four sides. merge lays a newer record for the same
 * code and name over this one, side by side. compareByKey orders two records by a chosen metric,
 * largest first, and breaks ties by code or name.
 */
package app.model;

public class TradeActivity {
    /**
     * Code and name start empty rather than null, because merge calls equalsIgnoreCase on them and
     * compareByKey calls compareToIgnoreCase on them. Setting either to null through a setter
     * makes those calls throw.
     */
    private String  code="";
    private String  name="";
    private long domesticBuyFreq=0L;
    private long domesticBuyVolume=0L;
    private long domesticBuyValue=0L;
    private long foreignBuyFreq=0L;
    private long foreignBuyVolume=0L;
    private long foreignBuyValue=0L;
    private long domesticSellFreq=0L;
    private long domesticSellVolume=0L;
    private long domesticSellValue=0L;
    private long foreignSellFreq=0L;
    private long foreignSellVolume=0L;
    private long foreignSellValue=0L;


    /**
     * A null ta returns false before any field is read, because the && stops early. Code and name
     * must both match, ignoring case. Each side is copied as a group of frequency, volume and
     * value, and only when the incoming frequency is above zero; otherwise that side keeps this
     * record's figures. For example, an incoming domesticBuyFreq of 0 with a foreignSellFreq of 5
     * updates only the foreign sell group. The return value reports the key match, even when no
     * side was copied.
     */
    public boolean merge( TradeActivity ta ) {
        boolean merged = (ta != null) &&  (this.code.equalsIgnoreCase(ta.code)) && ( this.name.equalsIgnoreCase(ta.name));
        if ( merged ) {
            // The frequency decides for the whole group. An incoming nonzero volume or value is
            // ignored when its frequency is zero or negative.
            if ( ta.domesticBuyFreq > 0 ) {
                domesticBuyFreq = ta.domesticBuyFreq;
                domesticBuyValue = ta.domesticBuyValue;
                domesticBuyVolume = ta.domesticBuyVolume;
            }
            if ( ta.domesticSellFreq > 0 ) {
                domesticSellFreq = ta.domesticSellFreq;
                domesticSellVolume = ta.domesticSellVolume;
                domesticSellValue  = ta.domesticSellValue;
            }
            if ( ta.foreignBuyFreq > 0 ) {
                foreignBuyFreq = ta.foreignBuyFreq;
                foreignBuyValue = ta.foreignBuyValue;
                foreignBuyVolume = ta.foreignBuyVolume;
            }
            if ( ta.foreignSellFreq > 0) {
                foreignSellFreq = ta.foreignSellFreq;
                foreignSellVolume = ta.foreignSellVolume;
                foreignSellValue = ta.foreignSellValue;
            }
        }
        return merged;
    }

    public void setCode(String c) { this.code = c;}
    public void setDomesticBuyVolume(long v) { domesticBuyVolume = v;}
    public long getDomesticBuyVolume() { return domesticBuyVolume;}
    public long getDomesticSellFreq() { return domesticSellFreq;}
    public void setDomesticSellVolume(long vol) { this.domesticSellVolume=vol;}
    public void setForeignBuyFreq(long f) { this.foreignBuyFreq=f;}
    public long getForeignBuyFreq() { return foreignBuyFreq;}
    public void setForeignBuyVolume(long fbv) { this.foreignBuyVolume=fbv;}
    public long getForeignBuyVolume() { return foreignBuyVolume;}
    public long getForeignSellFreq() { return foreignSellFreq;}
    public void setForeignSellVolume(long v) { this.foreignSellVolume = v;}
    public long getForeignSellVolume() { return foreignSellVolume;}
    public String getCode() { return code;}
    public long getDomesticBuyFreq() { return domesticBuyFreq;}
    public long getDomesticBuyValue() { return domesticBuyValue;}
    public void setDomesticSellFreq(long dsf) { this.domesticSellFreq=dsf;}
    public void setDomesticSellValue(long dsv) { this.domesticSellValue=dsv;}
    public long getDomesticSellValue() { return domesticSellValue;}
    public long getDomesticSellVolume() { return domesticSellVolume;}
    public void setForeignBuyValue(long fbv) { this.foreignBuyValue=fbv;}
    public long getForeignBuyValue() { return foreignBuyValue;}
    public void setForeignSellFreq(long fsf) { this.foreignSellFreq=fsf;}
    public void setForeignSellValue(long fsv) { this.foreignSellValue=fsv;}
    public long getForeignSellValue() { return foreignSellValue;}
    public void setDomesticBuyValue(long dbv) { this.domesticBuyValue=dbv;}
    public String getName() { return name;}
    public void setName(String s) { name=s;}
    public void setDomesticBuyFreq(long dbf) { this.domesticBuyFreq=dbf;}


    /**
     * Returns -1 when a should come first and 1 when b should, so for every listed key the larger
     * figure sorts first; a value of 500 against 300 gives -1. Keys must match exactly, case
     * included. An unknown key leaves result at 0, so the order falls entirely to the tie-break. A
     * null sortKey throws NullPointerException at the switch. Binding sortKey and sortByCode in a
     * lambda turns this into a Comparator.
     */
    public static int compareByKey(TradeActivity a, TradeActivity b, String sortKey, boolean sortByCode) {
        int result = 0;

        // The twelve single-field keys map "D" and "F" to the domestic or foreign getters and
        // "BFreq", "BVal", "BVol", "SFreq", "SVal", "SVol" to buy or sell frequency, value or
        // volume. Each branch compares that single field.
        switch ( sortKey ) {
            case "D.BFreq":
                if ( a.getDomesticBuyFreq() > b.getDomesticBuyFreq() ) {
                    result = -1;
                } else if ( a.getDomesticBuyFreq() < b.getDomesticBuyFreq() ) {
                    result = 1;
                }
                break;
            case "D.BVal":
                if ( a.getDomesticBuyValue() > b.getDomesticBuyValue() ) {
                    result = -1;
                } else if ( a.getDomesticBuyValue() < b.getDomesticBuyValue() ) {
                    result = 1;
                }
                break;
            case "D.BVol":
                if ( a.getDomesticBuyVolume() > b.getDomesticBuyVolume() ) {
                    result = -1;
                } else if ( a.getDomesticBuyVolume() < b.getDomesticBuyVolume() ) {
                    result = 1;
                }
                break;

            case "D.SFreq":
                if ( a.getDomesticSellFreq() > b.getDomesticSellFreq() ) {
                    result = -1;
                } else if ( a.getDomesticSellFreq() < b.getDomesticSellFreq() ) {
                    result = 1;
                }
                break;
            case "D.SVal":
                if ( a.getDomesticSellValue() > b.getDomesticSellValue() ) {
                    result = -1;
                } else if ( a.getDomesticSellValue() < b.getDomesticSellValue() ) {
                    result = 1;
                }
                break;
            case "D.SVol":
                if ( a.getDomesticSellVolume() > b.getDomesticSellVolume() ) {
                    result = -1;
                } else if ( a.getDomesticSellVolume() < b.getDomesticSellVolume() ) {
                    result = 1;
                }
                break;

            case "F.BFreq":
                if ( a.getForeignBuyFreq() > b.getForeignBuyFreq() ) {
                    result = -1;
                } else if ( a.getForeignBuyFreq() < b.getForeignBuyFreq() ) {
                    result = 1;
                }
                break;
            case "F.BVal":
                if ( a.getForeignBuyValue() > b.getForeignBuyValue() ) {
                    result = -1;
                } else if ( a.getForeignBuyValue() < b.getForeignBuyValue() ) {
                    result = 1;
                }
                break;
            case "F.BVol":
                if ( a.getForeignBuyVolume() > b.getForeignBuyVolume() ) {
                    result = -1;
                } else if ( a.getForeignBuyVolume() < b.getForeignBuyVolume() ) {
                    result = 1;
                }
                break;

            case "F.SFreq":
                if ( a.getForeignSellFreq() > b.getForeignSellFreq() ) {
                    result = -1;
                } else if ( a.getForeignSellFreq() < b.getForeignSellFreq() ) {
                    result = 1;
                }
                break;
            case "F.SVal":
                if (a.getForeignSellValue() > b.getForeignSellValue() ) {
                    result = -1;
                } else if ( a.getForeignSellValue() < b.getForeignSellValue() ) {
                    result = 1;
                }
                break;

            case "F.SVol":
                if (a.getForeignSellVolume() > b.getForeignSellVolume() ) {
                    result = -1;
                } else if ( a.getForeignSellVolume() < b.getForeignSellVolume() ) {
                    result = 1;
                }
                break;
            case "F.NVal":
                // The net value is buy value minus sell value, computed in long and then widened
                // to double. A buy of 800 and a sell of 1000 give -200, which sorts after a record
                // whose net is 50.
                double nvalA = a.getForeignBuyValue() - a.getForeignSellValue();
                double nvalB = b.getForeignBuyValue() - b.getForeignSellValue();
                if  ( nvalA > nvalB ) {
                    result = -1;
                } else if ( nvalA < nvalB) {
                    result = 1;
                }
                break;
            case "D.NVal":
                // The same buy-minus-sell net as "F.NVal", here on the domestic values.
                double nvalDA = a.getDomesticBuyValue() - a.getDomesticSellValue();
                double nvalDB = b.getDomesticBuyValue() - b.getDomesticSellValue();
                if  ( nvalDA > nvalDB ) {
                    result = -1;
                } else if ( nvalDA < nvalDB) {
                    result = 1;
                }
                break;
            // "Tot.Buy" adds the domestic and foreign buy values, and "B.Vol" below does the same
            // with the buy volumes. Buys of 300 and 200 give 500.
            case "Tot.Buy":
                double totA = a.getDomesticBuyValue() + a.getForeignBuyValue();
                double totB = b.getDomesticBuyValue() + b.getForeignBuyValue();
                if  ( totA > totB ) {
                    result = -1;
                } else if ( totA < totB) {
                    result = 1;
                }
                break;
            case "B.Vol":
                double volA = a.getDomesticBuyVolume() + a.getForeignBuyVolume();
                double volB = b.getDomesticBuyVolume() + b.getForeignBuyVolume();
                if  ( volA > volB ) {
                    result = -1;
                } else if ( volA < volB) {
                    result = 1;
                }
                break;

            // "Tot.Sell" and "S.Vol" mirror the buy totals, summing the domestic and foreign sell
            // value or volume.
            case "Tot.Sell":
                double tasA = a.getDomesticSellValue() + a.getForeignSellValue();
                double tasB = b.getDomesticSellValue() + b.getForeignSellValue();
                if  ( tasA > tasB) {
                    result = -1;
                } else if ( tasA < tasB ) {
                    result = 1;
                }
                break;

            case "S.Vol":
                double tasvA = a.getDomesticSellVolume() + a.getForeignSellVolume();
                double tasvB = b.getDomesticSellVolume() + b.getForeignSellVolume();
                if  ( tasvA > tasvB) {
                    result = -1;
                } else if ( tasvA < tasvB ) {
                    result = 1;
                }
                break;

            // Total buy value minus total sell value across both origins, with "N.Vol" doing the
            // same for volumes. Buys of 300 and 200 with sells of 100 and 150 give 250. The
            // arithmetic runs in long before the result is widened to double.
            case "Tot.Net":
                double tnatAH = a.getDomesticBuyValue() + a.getForeignBuyValue() - (a.getDomesticSellValue() + a.getForeignSellValue());
                double tnatBH = b.getDomesticBuyValue() + b.getForeignBuyValue() - (b.getDomesticSellValue() + b.getForeignSellValue());
                if  ( tnatAH > tnatBH) {
                    result = -1;
                } else if ( tnatAH < tnatBH ) {
                    result = 1;
                }
                break;
            case "N.Vol":
                double nvA = a.getDomesticBuyVolume() + a.getForeignBuyVolume() - (a.getDomesticSellVolume() + a.getForeignSellVolume());
                double nvB = b.getDomesticBuyVolume() + b.getForeignBuyVolume() - (b.getDomesticSellVolume() + b.getForeignSellVolume());
                if  ( nvA > nvB) {
                    result = -1;
                } else if ( nvA < nvB ) {
                    result = 1;
                }
                break;
        }
        // Ties fall back to an ascending comparison that ignores case, and so do all unknown keys.
        // sortByCode picks code, otherwise the name is used, so "alpha" sorts before "Beta". Two
        // records with equal metrics and equal names, case aside, compare as 0.
        if ( result == 0 ) {
            String nA, nB;
            if ( sortByCode ) {
                nA = a.getCode();
                nB = b.getCode();
            } else {
                nA = a.getName();
                nB = b.getName();
            }
             result = nA.compareToIgnoreCase(nB);
        }
        return result;
    }
}
