/*
 * An immutable pair of long values mapped to protobuf fields 1 (start) and 2 (end). The builder
 * defaults both to zero, and build copies its current values, so one builder can produce several
 * independent instances.
 */
package wire.model;

import com.google.firebase.encoders.proto.Protobuf;

public final class IntervalMessage {

  private final long start;

  private final long end;

  private static final IntervalMessage DEFAULT_INSTANCE = new IntervalMessageBuilder().build();

  /**
   * No ordering between start and end is enforced; any pair of longs is accepted.
   */
  IntervalMessage(long start, long end) {
      this.start = start;
      this.end = end;
  }

  public static IntervalMessageBuilder newBuilder() {
    return new IntervalMessageBuilder();
  }

  @Protobuf(
      tag = 1
  )
  public long getStart() {
    return start;
  }

  @Protobuf(
      tag = 2
  )
  public long getEnd() {
    return end;
  }

  public static final class IntervalMessageBuilder {
      private long start = 0L;

      private long end = 0L;

      IntervalMessageBuilder() {
      }

      public IntervalMessageBuilder setStart(long start) {
      this.start = start;

      return this;
    }

      public IntervalMessageBuilder setEnd(long end) {
      this.end = end;

      return this;
    }

    public IntervalMessage build() {
      return new IntervalMessage(start, end);
    }
  }
}
