// Stand-in for the value class AutoValue makes for the event of Google's datatransport runtime
// (package-private there, so this copy of the runtime can't use it): holds what the builder was
// given.
package app.transport.runtime;

import com.google.android.datatransport.runtime.EncodedPayload;

import java.util.Map;

/**
 * Getters return what the builder set; unlike AutoValue's generated class, build() checks no
 * required value (unset times stay 0, unset objects null), hands back the builder's one mutable
 * instance, and equals and hashCode are not defined.
 */
final class EventRecordImpl extends EventRecord {
    private String transportName;
    private EncodedPayload encodedPayload;
    private Integer code;
    private long eventMillis;
    private long uptimeMillis;
    private Map extras;

    @Override
    public EncodedPayload getEncodedPayload() {
        return encodedPayload;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public long getEventMillis() {
        return eventMillis;
    }

    @Override
    public long getUptimeMillis() {
        return uptimeMillis;
    }

    @Override
    public String getTransportName() {
        return transportName;
    }

    @Override
    protected Map getExtras() {
        return extras;
    }

    static final class Builder extends EventRecord.Builder {
        private final EventRecordImpl record = new EventRecordImpl();

        @Override
        public Builder setTransportName(String transportName) {
            record.transportName = transportName;
            return this;
        }

        @Override
        public Builder setEncodedPayload(EncodedPayload payload) {
            record.encodedPayload = payload;
            return this;
        }

        @Override
        public Builder setCode(Integer code) {
            record.code = code;
            return this;
        }

        @Override
        public Builder setEventMillis(long eventMillis) {
            record.eventMillis = eventMillis;
            return this;
        }

        @Override
        public Builder setUptimeMillis(long uptimeMillis) {
            record.uptimeMillis = uptimeMillis;
            return this;
        }

        @Override
        protected Builder setExtras(Map extras) {
            record.extras = extras;
            return this;
        }

        @Override
        protected Map getExtrasMap() {
            return record.extras;
        }

        @Override
        public EventRecord build() {
            return record;
        }
    }
}
