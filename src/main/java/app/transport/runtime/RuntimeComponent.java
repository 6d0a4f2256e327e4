package app.transport.runtime;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

/** Component that exposes the transport runtime and the scheduler's store. */
abstract class RuntimeComponent implements Closeable {

  abstract TransportRuntime getTransportRuntime();

  abstract EventStore getSchedulerInstance();

  /**
   * Closes the store returned by {@link #getSchedulerInstance}.
   */
  @Override
  public void close() throws IOException {
    // Closes the scheduler store. An IOException from it propagates to the caller.
    getSchedulerInstance().close();
  }

  /** Factory interface to create {@link RuntimeComponent} instances. */
  interface Factory {
    /** Returns a new {@link RuntimeComponent}. */
    RuntimeComponent build();

    /**
     * Sets the {@link Context} used to build the component.
     */
    Factory setApplicationContext(Context applicationContext);
  }
}
