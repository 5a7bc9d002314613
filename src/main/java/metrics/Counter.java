package metrics;

/**
 * A count and the time it last changed (0 when it never did).
 */
public class Counter {
    private int count;
    private long timestamp;

    public Counter(int count, long timestamp) {
        this.count = count;
        this.timestamp = timestamp;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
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
