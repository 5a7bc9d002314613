package wire.model;

import f6.d_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Name is tag 1 and entries is tag 2. Instances come only from the builder.
 */
public final class NamedListMessage {

  private final String name;

  private final List<ListEntry> entries;

  private static final NamedListMessage DEFAULT_INSTANCE = new NamedListMessageBuilder().build();

  NamedListMessage(String name, List<ListEntry> entries) {
      this.name = name;
      this.entries = entries;
  }

  public static NamedListMessageBuilder newBuilder() {
    return new NamedListMessageBuilder();
  }

  @d_2(
      tag = 2
  )
  public List<ListEntry> getEntries() {
    return entries;
  }

  @d_2(
      tag = 1
  )
  public String getName() {
    return name;
  }

  public static final class NamedListMessageBuilder {
      private String name = "";

      private List<ListEntry> entries = new ArrayList<>();

      NamedListMessageBuilder() {
      }

      public NamedListMessageBuilder setName(String name) {
      this.name = name;

      return this;
    }

      /**
       * Keeps the caller's list itself. The built message wraps it unmodifiably, but the caller's
       * own changes still show through. A null list makes build throw.
       */
      public NamedListMessageBuilder setEntries(List<ListEntry> entries) {
      this.entries = entries;

      return this;
    }

    public NamedListMessage build() {
      return new NamedListMessage(name, Collections.unmodifiableList(entries));
    }
  }
}
