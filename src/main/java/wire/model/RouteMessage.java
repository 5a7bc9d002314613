/*
 * The top-level message: a range (field 1), a list of named lists (field 2), a config (field 3)
 * and a label (field 4). toByteArray serializes it with the data-transport proto encoder. The
 * builder starts with a null range and config, an empty item list and an empty label.
 */
package wire.model;

import com.google.android.datatransport.runtime.ProtoEncoderDoNotUse;

import com.google.firebase.encoders.proto.Protobuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RouteMessage {

  private final String label;

  private final ConfigMessage config;

  private final List<NamedListMessage> items;

  private final RangeMessage range;

  private static final RouteMessage DEFAULT_INSTANCE = new RouteMessageBuilder().build();

  RouteMessage(RangeMessage range, List<NamedListMessage> items, ConfigMessage config,
      String label) {
      this.range = range;
      this.items = items;
      this.config = config;
      this.label = label;
  }

  public static RouteMessageBuilder newBuilder() {
    return new RouteMessageBuilder();
  }

  @Protobuf(
      tag = 4
  )
  public String getLabel() {
    return label;
  }

  @Protobuf(
      tag = 3
  )
  public ConfigMessage getConfig() {
    return config;
  }

  @Protobuf(
      tag = 2
  )
  public List<NamedListMessage> getItems() {
    return items;
  }

  @Protobuf(
      tag = 1
  )
  public RangeMessage getRange() {
    return range;
  }

  public byte[] toByteArray() {
    return ProtoEncoderDoNotUse.encode(this);
  }

  public static final class RouteMessageBuilder {
      private RangeMessage range = null;

      private List<NamedListMessage> items = new ArrayList<>();

      private ConfigMessage config = null;

      private String label = "";

      RouteMessageBuilder() {
      }

      public RouteMessageBuilder setRange(RangeMessage range) {
      this.range = range;

      return this;
    }

      /**
       * Appends to the builder's own list; repeated calls keep the insertion order.
       */
      public RouteMessageBuilder addItem(NamedListMessage item) {
      this.items.add(item);

      return this;
    }

      public RouteMessageBuilder setConfig(ConfigMessage config) {
      this.config = config;

      return this;
    }

      public RouteMessageBuilder setLabel(String label) {
      this.label = label;

      return this;
    }

    public RouteMessage build() {
      // The items are an unmodifiable view over the builder's list, so items added after build
      // also appear in messages built earlier.
      return new RouteMessage(range, Collections.unmodifiableList(items), config, label);
    }
  }
}
