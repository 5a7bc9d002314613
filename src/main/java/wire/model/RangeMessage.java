/*
 * An immutable pair of long values mapped to protobuf fields 1 (start) and 2 (end), built through
 * a builder that defaults both to zero. Field numbers come from the tags, not from the order in
 * which the getters are declared.
 */
package wire.model;

import com.google.firebase.encoders.proto.Protobuf;

public final class RangeMessage {

  private final long start;

  private final long end;

  private static final RangeMessage DEFAULT_INSTANCE = new RangeMessageBuilder().build();

  RangeMessage(long start, long end) {
      this.start = start;
      this.end = end;
  }

  public static RangeMessageBuilder newBuilder() {
    return new RangeMessageBuilder();
  }

  @Protobuf(
      tag = 2
  )
  public long getEnd() {
    return end;
  }

  @Protobuf(
      tag = 1
  )
  public long getStart() {
    return start;
  }

  public static final class RangeMessageBuilder {
      private long start = 0L;

      private long end = 0L;

      RangeMessageBuilder() {
      }

      public RangeMessageBuilder setStart(long start) {
      this.start = start;

      return this;
    }

      public RangeMessageBuilder setEnd(long end) {
      this.end = end;

      return this;
    }

    public RangeMessage build() {
      return new RangeMessage(start, end);
    }
  }
}
