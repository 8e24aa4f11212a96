/*
 * Named entry with an amount, a price, a note and a depth, where -1 marks that no depth was given.
 * updateIfSameName refreshes the amount and price from another entry whose name matches.
 */
package app.model;

import java.io.Serializable;

public class Summary implements Serializable{
    private String  name="";
    private double  price=0.0;
    private double  amount=0.0;
    private String  note="";
    private int     depth=-1;

    public Summary() {
        name = "";
        price=0.0;
        amount=0.0;
        note="";
        depth=-1;
    }

    public void setName(String n) { this.name = n;}
    public String getName() { return name;}
    public String getNote() { return note;}
    public double getAmount() { return amount;}
    public double getPrice() { return price;}
    public void setAmount(double amt) { this.amount = amt;}
    public void setPrice(double p) { this.price = p;}
    public int getDepth() { return depth;}
    public void setNote(String note) {this.note = note;}


    /**
     * Names compare ignoring case, so "abc" matches "ABC". On a match only amount and price
     * change, while note and depth stay. Returns false and changes nothing otherwise. A null name
     * here, or a null s, throws.
     */
    public boolean updateIfSameName(Summary s) {
        boolean isSame =false;
        if ( name.equalsIgnoreCase(s.name)) {
            amount = s.amount;
            price = s.price;
            isSame = true;
        }
        return isSame;
    }

    /**
     * Takes its depth from d, where the no-argument constructor uses -1.
     */
    public Summary(String na,int d) {
        name = na;
        price=0.0;
        amount=0.0;
        note="";
        depth=d;
    }
}
