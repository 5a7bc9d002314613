/*
 * An immutable message that holds one interval, mapped to protobuf field 1 by the annotation on
 * its getter. Instances come from the builder, whose interval starts as null, so an interval that
 * is never set stays null rather than becoming an empty interval.
 */
package wire.model;

import com.google.firebase.encoders.proto.Protobuf;

public final class ConfigMessage {

  private final IntervalMessage interval;

  private static final ConfigMessage DEFAULT_INSTANCE = new ConfigMessageBuilder().build();

  ConfigMessage(IntervalMessage interval) {
      this.interval = interval;
  }

  public static ConfigMessageBuilder newBuilder() {
    return new ConfigMessageBuilder();
  }

  @Protobuf(
      tag = 1
  )
  public IntervalMessage getInterval() {
    return interval;
  }

  public static final class ConfigMessageBuilder {
      private IntervalMessage interval = null;

      ConfigMessageBuilder() {
      }

      public ConfigMessageBuilder setInterval(IntervalMessage interval) {
      this.interval = interval;

      return this;
    }

    public ConfigMessage build() {
      return new ConfigMessage(interval);
    }
  }
}
