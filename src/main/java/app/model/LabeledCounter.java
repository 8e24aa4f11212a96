package app.model;

public class LabeledCounter {
    private int count;
    private String label;

    public LabeledCounter(int initialCount, String label) {
        this.count =  initialCount;
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    /**
     * No overflow check: one step past Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    public void increment() {
        this.count+=1;

    }

    public void setCount(int count) {
        this.count = count;
    }
}
