package metrics;

/**
 * A running total and the time it last changed (0 when it never did).
 */
public class Accumulator {
    private double total;
    private long timestamp;

    public Accumulator(double total, long timestamp) {
        this.total = total;
        this.timestamp = timestamp;
    }

    public double getTotal() {
        return total;
    }

    public void add(double value) {
        total += value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean hasTimestamp() {
        return timestamp > 0;
    }
}
