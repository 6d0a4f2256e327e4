package app.transport.runtime;

/**
 * A factory class that creates an instance of {@link TransportRuntime} by injecting the needed
 * dependencies.
 */
public final class TransportRuntimeFactory implements app.transport.runtime.Factory {
  /**
   * Providers are held rather than resolved, so each get() reads them again.
   */
  private final app.inject.Provider uptimeClockProvider;
  private final app.inject.Provider wallClockProvider;
  private final app.inject.Provider schedulerProvider;
  private final app.inject.Provider eventStoreProvider;
  private final app.inject.Provider configProvider;

  public TransportRuntimeFactory(
      app.inject.Provider uptimeClockProvider,
      app.inject.Provider wallClockProvider,
      app.inject.Provider schedulerProvider,
      app.inject.Provider eventStoreProvider,
      app.inject.Provider configProvider) {
    this.uptimeClockProvider = uptimeClockProvider;
    this.wallClockProvider = wallClockProvider;
    this.schedulerProvider = schedulerProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.configProvider = configProvider;
  }

  public static TransportRuntimeFactory create(
      app.inject.Provider uptimeClockProvider,
      app.inject.Provider wallClockProvider,
      app.inject.Provider schedulerProvider,
      app.inject.Provider eventStoreProvider,
      app.inject.Provider configProvider) {
    return new TransportRuntimeFactory(
        uptimeClockProvider,
        wallClockProvider,
        schedulerProvider,
        eventStoreProvider,
        configProvider);
  }

  /**
   * Each call constructs a new runtime, and the constructor starts the initializer.
   */
  public static TransportRuntime newInstance(
      app.clock.Clock uptimeClock,
      app.clock.Clock wallClock,
      app.scheduling.Scheduler scheduler,
      app.upload.Uploader eventStore,
      app.upload.WorkInitializer config) {
    return new TransportRuntime(uptimeClock, wallClock, scheduler, eventStore, config);
  }

  @Override
  public TransportRuntime get() {
    // Arguments are resolved in constructor order. A provider yielding the wrong type throws
    // ClassCastException here.
    return newInstance(
        (app.clock.Clock) uptimeClockProvider.get(),
        (app.clock.Clock) wallClockProvider.get(),
        (app.scheduling.Scheduler) schedulerProvider.get(),
        (app.upload.Uploader) eventStoreProvider.get(),
        (app.upload.WorkInitializer) configProvider.get());
  }
}
