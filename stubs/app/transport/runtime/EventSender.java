// Stand-in for the send interface of Google's datatransport runtime (package-private there, so
// this copy of the runtime can't use it): what TransportRuntime implements.
package app.transport.runtime;

import com.google.android.datatransport.TransportScheduleCallback;

interface EventSender {
    void send(EncodedEvent encodedEvent, TransportScheduleCallback callback);
}
