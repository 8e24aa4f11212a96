/*
 * Pairs a mutable int call count with a string token that is fixed at construction.
 */
package app.model;

public class LabeledCounter {
    private int callCount;
    private String token;

    public LabeledCounter(int initialCount, String token) {
        this.callCount =  initialCount;
        this.token = token;
    }

    public int getCallCount() {
        return callCount;
    }

    public String getToken() {
        return token;
    }

    public void increment() {
        // At Integer.MAX_VALUE this addition wraps to Integer.MIN_VALUE, following Java int
        // overflow.
        this.callCount+=1;

    }

    public void setCallCount(int callCount) {
        this.callCount = callCount;
    }
}
