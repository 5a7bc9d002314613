/*
 * An immutable message that pairs a name (field 1) with a list of dropped-event records (field 2)
 * for the proto encoder. The builder starts with an empty name and an empty list.
 */
package wire.model;

import com.google.firebase.encoders.proto.Protobuf;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NamedListMessage {

  private final String name;

  private final List<LogEventDropped> entries;

  private static final NamedListMessage DEFAULT_INSTANCE = new NamedListMessageBuilder().build();

  NamedListMessage(String name, List<LogEventDropped> entries) {
      this.name = name;
      this.entries = entries;
  }

  public static NamedListMessageBuilder newBuilder() {
    return new NamedListMessageBuilder();
  }

  @Protobuf(
      tag = 2
  )
  public List<LogEventDropped> getEntries() {
    return entries;
  }

  @Protobuf(
      tag = 1
  )
  public String getName() {
    return name;
  }

  public static final class NamedListMessageBuilder {
      private String name = "";

      private List<LogEventDropped> entries = new ArrayList<>();

      NamedListMessageBuilder() {
      }

      public NamedListMessageBuilder setName(String name) {
      this.name = name;

      return this;
    }

      /**
       * The list is kept as given; passing null makes build throw, because
       * Collections.unmodifiableList rejects null.
       */
      public NamedListMessageBuilder setEntries(List<LogEventDropped> entries) {
      this.entries = entries;

      return this;
    }

    public NamedListMessage build() {
      // build wraps the builder's list in an unmodifiable view instead of copying it, so later
      // changes to that list, including a list passed to setEntries, show up in messages already
      // built.
      return new NamedListMessage(name, Collections.unmodifiableList(entries));
    }
  }
}
