// Stand-in for the TransportFactory of Google's datatransport runtime (package-private there, so
// this copy of the runtime can't use it): it hands out no transports.
package app.transport.runtime;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;
import com.google.android.datatransport.runtime.TransportContext;

import java.util.Set;

final class TransportFactoryImpl implements TransportFactory {
    TransportFactoryImpl(Set<Encoding> encodings, TransportContext context, EventSender sender) {
    }

    /**
     * The runtime returns a transport here, but this stub always throws.
     */
    @Override
    public <T> Transport<T> getTransport(String name, Class<T> type, Transformer<T, byte[]> transformer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Transport<T> getTransport(String name, Class<T> type, Encoding encoding, Transformer<T, byte[]> transformer) {
        throw new UnsupportedOperationException();
    }
}
