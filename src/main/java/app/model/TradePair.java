/*
 * Plain holder for two Trade references, first and second, with no logic linking them.
 */
package app.model;

public class TradePair {
    private Trade first;
    private Trade second;
    public Trade getFirst() { return first;}
    public Trade getSecond() { return second;}
    public void setFirst(Trade first) { this.first=first;}
    public void setSecond(Trade second) { this.second = second;}
}
