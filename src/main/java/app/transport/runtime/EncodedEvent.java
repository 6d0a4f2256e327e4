/*
 * Describes one outgoing event as a transport context, a Transformer, an encoding, the source
 * Event and a status string. getEventRecord supplies a builder of EncodedEventImpl for creating
 * instances. TransportRuntime reads getStatus as the transport name and getBytes as the payload.
 */
package app.transport.runtime;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.runtime.TransportContext;

abstract class EncodedEvent {

  public abstract TransportContext getTransportName();

  abstract Transformer getPriority();

  public abstract Encoding getEncoding();

  abstract Event getEventBuilder();

  /** Transforms the event's payload into bytes. */
  public byte[] getBytes() {
    // The transformer runs again on every call, and anything other than a byte[] result throws
    // ClassCastException at the cast.
    return (byte[]) getPriority().apply(getEventBuilder().getPayload());
  }

  public abstract String getStatus();

  public abstract static class Builder {

    public abstract Builder setTransportName(TransportContext transportName);

    abstract Builder setPriority(Transformer priority);

    public abstract Builder setStatus(String status);

    abstract Builder setEncoding(Encoding encoding);

    abstract Builder setEventBuilder(Event eventBuilder);

    public abstract EncodedEvent build();
  }

  public static Builder getEventRecord() {
    return new EncodedEventImpl.Builder();
  }
}
