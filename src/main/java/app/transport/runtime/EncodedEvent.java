package app.transport.runtime;

/**
 * Fields are read through abstract getters; EncodedEventImpl supplies the storage.
 */
abstract class EncodedEvent {

  public abstract TransportTarget getTransportName();

  abstract app.transport.PayloadTransformer getPriority();

  public abstract app.transport.Encoding getEncoding();

  abstract app.transport.Event getEventBuilder();

  /** Transforms the event's payload into bytes. */
  public byte[] getBytes() {
    // Not cached. Each call runs the transformer from getPriority on the event's payload again.
    return (byte[]) getPriority().apply(getEventBuilder().getPayload());
  }

  public abstract String getStatus();

  public abstract static class Builder {

    public abstract Builder setTransportName(TransportTarget transportName);

    abstract Builder setPriority(app.transport.PayloadTransformer priority);

    public abstract Builder setStatus(String status);

    abstract Builder setEncoding(app.transport.Encoding encoding);

    abstract Builder setEventBuilder(app.transport.Event eventBuilder);

    public abstract EncodedEvent build();
  }

  /**
   * Returns a fresh EncodedEventImpl.Builder every call.
   */
  public static Builder getEventRecord() {
    return new EncodedEventImpl.Builder();
  }
}
