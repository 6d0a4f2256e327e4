package app.transport.runtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.google.android.datatransport.runtime.EncodedPayload;

/**
 * An event with its payload, timestamps and string extras.
 *
 */
public abstract class EventRecord {

  public abstract EncodedPayload getEncodedPayload();

  /**
   * Boxed, so a record can carry a null code; toBuilder passes it through unchanged.
   */
  public abstract Integer getCode();

  public abstract long getEventMillis();

  public abstract long getUptimeMillis();

  public abstract String getTransportName();

  /**
   * Every value is a String. The typed setters store text, and the typed getters parse it back.
   */
  protected abstract Map getExtras();

  /** Builder for {@link EventRecord}. */
  public abstract static class Builder {

    /** Set the transport name. */
    public abstract Builder setTransportName(String transportName);

    /** Set the {@link EncodedPayload} of the event. */
    public abstract Builder setEncodedPayload(EncodedPayload payload);

    /**
     * Set the event code.
     */
    public abstract Builder setCode(Integer code);

    /**
     * Set the timestamp of the event.
     */
    public abstract Builder setEventMillis(long eventMillis);

    /**
     * Set the uptime timestamp of the event.
     */
    public abstract Builder setUptimeMillis(long uptimeMillis);

    /** Sets the extras map of the {@link EventRecord}. */
    protected abstract Builder setExtras(Map extras);

    /**
     * Getter for the mutable extras map.
     */
    protected abstract Map getExtrasMap();

    /** Build a {@link EventRecord} object. */
    public abstract EventRecord build();

    /**
     * Stored as decimal text, for example 42 becomes "42".
     */
    public final Builder setInteger(String key, int value) {
      getExtrasMap().put(key, String.valueOf(value));
      return this;
    }

    public final Builder setLong(String key, long value) {
      getExtrasMap().put(key, String.valueOf(value));
      return this;
    }

    /**
     * With the HashMap from builder(), a null value is kept as an entry, and getStringValue reads
     * it back as "".
     */
    public final Builder setString(String key, String value) {
      getExtrasMap().put(key, value);
      return this;
    }
  }

  /** Static constructor for builder. */
  public static Builder builder() {
    // Extras must be set before build or any typed setter, since those write into getExtrasMap.
    return new EventRecordImpl.Builder().setExtras(new HashMap());
  }

  /** Convert {@link EventRecord} to {@link Builder} to allow changes. */
  public Builder toBuilder() {
    // Extras are copied into a new HashMap, so edits made through the returned builder leave this
    // record unchanged.
    return new EventRecordImpl.Builder()
        .setTransportName(getTransportName())
        .setCode(getCode())
        .setEncodedPayload(getEncodedPayload())
        .setEventMillis(getEventMillis())
        .setUptimeMillis(getUptimeMillis())
        .setExtras(new HashMap(getExtras()));
  }

  /** Returns value of the extras map corresponding to the given key as an integer. */
  public final int getIntValue(String key) {
    // A missing key gives 0, and non-numeric text throws NumberFormatException. A value stored by
    // setLong above int range also throws here, for example 3000000000.
    String value = (String) getExtras().get(key);
    return value == null ? 0 : Integer.valueOf(value);
  }

  /** Returns value of the extras map corresponding to the given key as a long. */
  public final long getLongValue(String key) {
    // A missing key gives 0L, and non-numeric text throws NumberFormatException.
    String value = (String) getExtras().get(key);
    return value == null ? 0L : Long.valueOf(value);
  }

  /** Returns value of the extras map corresponding to the given key as a string. */
  public final String getStringValue(String key) {
    String value = (String) getExtras().get(key);
    return value == null ? "" : value;
  }

  /** Returns an unmodifiable view of the extras map that's wrapped. */
  public final Map getUnmodifiableExtras() {
    // Callers get a read-only view; changes still go through toBuilder.
    return Collections.unmodifiableMap(getExtras());
  }
}
