/*
 * Supplies TransportRuntime instances from five stored Providers. get reads every provider, casts
 * the results and passes them to newInstance, which calls the TransportRuntime constructor
 * directly. Nothing is cached here, so each get builds a new runtime and repeats its
 * ensureContextsScheduled call. TransportRuntimeComponent wraps this factory in DoubleCheck to
 * keep a single instance.
 */
package app.transport.runtime;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

/**
 * A factory class that creates an instance of {@link TransportRuntime} by injecting the needed
 * dependencies.
 */
public final class TransportRuntimeFactory implements Factory {
  private final Provider eventClockProvider;
  private final Provider uptimeClockProvider;
  private final Provider schedulerProvider;
  private final Provider eventStoreProvider;
  private final Provider configProvider;

  public TransportRuntimeFactory(
      Provider eventClockProvider,
      Provider uptimeClockProvider,
      Provider schedulerProvider,
      Provider eventStoreProvider,
      Provider configProvider) {
    this.eventClockProvider = eventClockProvider;
    this.uptimeClockProvider = uptimeClockProvider;
    this.schedulerProvider = schedulerProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.configProvider = configProvider;
  }

  public static TransportRuntimeFactory create(
      Provider eventClockProvider,
      Provider uptimeClockProvider,
      Provider schedulerProvider,
      Provider eventStoreProvider,
      Provider configProvider) {
    return new TransportRuntimeFactory(
        eventClockProvider,
        uptimeClockProvider,
        schedulerProvider,
        eventStoreProvider,
        configProvider);
  }

  /**
   * Positional mapping: config becomes the WorkInitializer and eventStore the Uploader.
   */
  public static TransportRuntime newInstance(
      Clock eventClock,
      Clock uptimeClock,
      Scheduler scheduler,
      Uploader eventStore,
      WorkInitializer config) {
    return new TransportRuntime(eventClock, uptimeClock, scheduler, eventStore, config);
  }

  @Override
  public TransportRuntime get() {
    // The providers are raw, so a provider yielding the wrong type fails only here, with
    // ClassCastException.
    return newInstance(
        (Clock) eventClockProvider.get(),
        (Clock) uptimeClockProvider.get(),
        (Scheduler) schedulerProvider.get(),
        (Uploader) eventStoreProvider.get(),
        (WorkInitializer) configProvider.get());
  }
}
