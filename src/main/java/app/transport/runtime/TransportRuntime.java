/*
 * Turns EncodedEvent objects into EventInternal records stamped by two clocks and hands them to a
 * Scheduler; it also builds TransportFactory objects for a Destination. One RuntimeComponent lives
 * in a static volatile field: initialize builds it from an application context, and getInstance
 * returns that component's runtime. The component supplies the constructor's clocks, scheduler,
 * Uploader and WorkInitializer.
 */
package app.transport.runtime;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.TransportFactory;
import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.Destination;
import com.google.android.datatransport.runtime.EncodedDestination;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.time.Clock;

/**
 * Holds the global {@link TransportRuntime} and hands encoded events to the scheduler.
 */
public class TransportRuntime implements EventSender {

  /**
   * Written under the class lock in initialize and read once into a local in getInstance; volatile
   * makes a fully built component visible to other threads.
   */
  private static volatile RuntimeComponent instance = null;

  private final Clock eventClock;
  private final Clock uptimeClock;
  private final Scheduler scheduler;
  private final Uploader eventStore;

  TransportRuntime(
      Clock eventClock,
      Clock uptimeClock,
      Scheduler scheduler,
      Uploader eventStore,
      WorkInitializer initializer) {
    this.eventClock = eventClock;
    this.uptimeClock = uptimeClock;
    this.scheduler = scheduler;
    this.eventStore = eventStore;
    // Runs during construction, so every new runtime calls ensureContextsScheduled before it can
    // send anything.
    initializer.ensureContextsScheduled();
  }

  /**
   * Both timestamps are taken when send runs, the transport name comes from getStatus(), and
   * getBytes() applies the event's transformer here, once per send.
   */
  private EventInternal buildEventRecord(EncodedEvent encodedEvent) {
    return EventInternal.builder()
        .setEventMillis(eventClock.getTime())
        .setUptimeMillis(uptimeClock.getTime())
        .setTransportName(encodedEvent.getStatus())
        .setEncodedPayload(
            new EncodedPayload(
                encodedEvent.getEncoding(),
                encodedEvent.getBytes()))
        .setCode(encodedEvent.getEventBuilder().getCode())
        .build();
  }

  /** Gets a global {@code TransportRuntime} that must be installed by {@link TransportRuntime#initialize(Context)}. */
  public static TransportRuntime getInstance() {
    RuntimeComponent result = instance;
    if (result != null) {
      return result.getTransportRuntime();
    }

    // There is no lazy creation, so any call before initialize(Context) ends here.
    throw new IllegalStateException("Not initialized!");
  }

  private static Set<Encoding> getSupportedEncodings(Destination factory) {
    if (factory instanceof EncodedDestination) {
      // An EncodedDestination decides which encodings its transports accept, exposed read-only;
      // any other Destination gets only the proto encoding.
      return Collections.unmodifiableSet(((EncodedDestination) factory).getSupportedEncodings());
    } else {
      return Collections.singleton(Encoding.of("proto"));
    }
  }

  /** Initialize the global {@link TransportRuntime}. */
  public static void initialize(Context applicationContext) {
    // Double-checked locking: the outer check skips the lock once the component is set, and the
    // inner one stops two threads that both saw null from building two. Later calls, even with
    // another context, keep the first component.
    if (instance == null) {
      synchronized (TransportRuntime.class) {
        if (instance == null) {
          instance =
              TransportRuntimeComponent.builder()
                  .setApplicationContext(applicationContext)
                  .build();
        }
      }
    }
  }

  /**
   * Returns the uploader this runtime was created with.
   */
  public Uploader getEventStore() {
    return eventStore;
  }

  @Override
  public void send(EncodedEvent encodedEvent, TransportScheduleCallback callback) {
    // The scheduling context is the event's TransportContext carrying the source Event's priority.
    scheduler.schedule(
        encodedEvent
            .getTransportName()
            .withPriority(
                encodedEvent.getEventBuilder().getPriority()),
        buildEventRecord(encodedEvent),
        callback);
  }

  public TransportFactory createTransport(Destination factory) {
    // The backend name and extras come from the destination, and this runtime, an EventSender, is
    // handed to the factory.
    return new TransportFactoryImpl(
        getSupportedEncodings(factory),
        TransportContext.builder().setBackendName(factory.getName()).setExtras(factory.getExtras()).build(),
        this);
  }
}
