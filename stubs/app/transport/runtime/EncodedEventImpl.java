// Stand-in for the value class AutoValue makes for the send request of Google's datatransport
// runtime (package-private there, so this copy of the runtime can't use it): holds what the
// builder was given.
package app.transport.runtime;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.runtime.TransportContext;

/**
 * Getters return what the builder set; unlike AutoValue's generated class, build() checks no
 * required value, hands back the builder's one mutable instance each time, and equals and hashCode
 * are not defined.
 */
final class EncodedEventImpl extends EncodedEvent {
    private TransportContext transportName;
    private Transformer priority;
    private String status;
    private Encoding encoding;
    private Event eventBuilder;

    @Override
    public TransportContext getTransportName() {
        return transportName;
    }

    @Override
    Transformer getPriority() {
        return priority;
    }

    @Override
    public Encoding getEncoding() {
        return encoding;
    }

    @Override
    Event getEventBuilder() {
        return eventBuilder;
    }

    @Override
    public String getStatus() {
        return status;
    }

    static final class Builder extends EncodedEvent.Builder {
        private final EncodedEventImpl event = new EncodedEventImpl();

        @Override
        public Builder setTransportName(TransportContext transportName) {
            event.transportName = transportName;
            return this;
        }

        @Override
        Builder setPriority(Transformer priority) {
            event.priority = priority;
            return this;
        }

        @Override
        public Builder setStatus(String status) {
            event.status = status;
            return this;
        }

        @Override
        Builder setEncoding(Encoding encoding) {
            event.encoding = encoding;
            return this;
        }

        @Override
        Builder setEventBuilder(Event eventBuilder) {
            event.eventBuilder = eventBuilder;
            return this;
        }

        @Override
        public EncodedEvent build() {
            return event;
        }
    }
}
