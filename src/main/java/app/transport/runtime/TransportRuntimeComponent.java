package app.transport.runtime;

import android.content.Context;

import app.storage.ColorBarView;
import app.storage.FileOpener;
import app.upload.WorkInitializerFactory;

/**
 * Hand-wired dependency graph. Every provider is created once in initialize, and the two getters
 * read from it.
 */
final class TransportRuntimeComponent extends RuntimeComponent {

  private app.inject.Provider contextProvider;

  private app.inject.Provider eventStoreConfigProvider;

  private app.inject.Provider eventStoreProvider;

  private app.inject.Provider schedulingConfigProvider;

  private app.inject.Provider uploaderProvider;

  private app.inject.Provider schedulerProvider;

  private app.inject.Provider sqliteEventStoreProvider;

  private app.inject.Provider sqliteStoreProvider;

  private app.inject.Provider eventStoreBackendProvider;

  private app.inject.Provider transportFactoryProvider;

  private app.inject.Provider contextualLoggerProvider;

  private app.inject.Provider transportRuntimeProvider;

  private app.inject.Provider clockProvider;

  /**
   * Only ComponentBuilder.build reaches this, and it has already rejected a missing context.
   */
  private TransportRuntimeComponent(Context applicationContext) {
    initialize(applicationContext);
  }

  public static Factory builder() {
    return new ComponentBuilder();
  }

  /**
   * Assignment order matters. Each factory captures the provider fields it is given when it is
   * created, so a provider must be assigned before any later line passes it on; otherwise the
   * later factory holds null.
   */
  private void initialize(final Context applicationContextParam) {
    // Memoized so that every consumer below shares one clock instance.
    this.clockProvider = app.di.Memoizer.memoize(ClockFactory.create());
    this.contextProvider = app.di.InstanceFactory.create(applicationContextParam);
    this.eventStoreConfigProvider =
        app.eventstore.EventStoreConfigFactory.create(
            this.contextProvider,
            app.clock.EventClockFactory.create(),
            app.clock.UptimeClockFactory.create());
    // The cast needs eventStoreConfigProvider to still hold the EventStoreConfigFactory created
    // just above.
    this.eventStoreProvider =
        app.di.Memoizer.memoize(
            app.eventstore.EventStoreFactory.create(
                this.contextProvider,
                (app.eventstore.EventStoreConfigFactory) this.eventStoreConfigProvider));
    this.schedulingConfigProvider =
        FileOpener.create(
            this.contextProvider,
            app.storage.StoreNameFactory.create(),
            app.storage.StoreVersionFactory.create());
    this.uploaderProvider =
        app.di.Memoizer.memoize(app.storage.StoreUploaderFactory.create(this.contextProvider));
    // Memoized because this one instance fills several roles below and is also what
    // getSchedulerInstance returns, so closing the component closes that same object.
    this.schedulerProvider =
        app.di.Memoizer.memoize(
            ColorBarView.create(
                app.clock.EventClockFactory.create(),
                app.clock.UptimeClockFactory.create(),
                app.storage.StoreConfigFactory.create(),
                this.schedulingConfigProvider,
                this.uploaderProvider));
    this.sqliteEventStoreProvider =
        app.scheduling.SqliteEventStoreFactory.create(app.clock.EventClockFactory.create());
    this.sqliteStoreProvider =
        app.scheduling.SqliteStoreFactory.create(
            this.contextProvider,
            this.schedulerProvider,
            (app.scheduling.SqliteEventStoreFactory) this.sqliteEventStoreProvider,
            app.clock.UptimeClockFactory.create());
    this.eventStoreBackendProvider =
        app.scheduling.EventStoreBackendFactory.create(
            this.clockProvider,
            this.eventStoreProvider,
            (app.scheduling.SqliteStoreFactory) this.sqliteStoreProvider,
            this.schedulerProvider,
            this.schedulerProvider);
    this.transportFactoryProvider =
        app.upload.UploaderFactory.create(
            this.contextProvider,
            this.eventStoreProvider,
            this.schedulerProvider,
            this.sqliteStoreProvider,
            this.clockProvider,
            this.schedulerProvider,
            app.clock.EventClockFactory.create(),
            app.clock.UptimeClockFactory.create(),
            this.schedulerProvider);
    this.contextualLoggerProvider =
        WorkInitializerFactory.create(
            this.clockProvider,
            this.schedulerProvider,
            this.sqliteStoreProvider,
            this.schedulerProvider);
    // An unwrapped get() would build a new TransportRuntime and call initializer.start() again, so
    // this goes through Memoizer.
    this.transportRuntimeProvider =
        app.di.Memoizer.memoize(
            TransportRuntimeFactory.create(
                app.clock.EventClockFactory.create(),
                app.clock.UptimeClockFactory.create(),
                this.eventStoreBackendProvider,
                this.transportFactoryProvider,
                this.contextualLoggerProvider));
  }

  @Override
  app.storage.ClosableStore getSchedulerInstance() {
    // The cast needs the memoized scheduler instance to be a ClosableStore.
    return (app.storage.ClosableStore) this.schedulerProvider.get();
  }

  @Override
  TransportRuntime getTransportRuntime() {
    return (TransportRuntime) this.transportRuntimeProvider.get();
  }

  private static final class ComponentBuilder implements RuntimeComponent.Factory {

    private Context applicationContext;

    @Override
    public RuntimeComponent build() {
      // Fails when setApplicationContext was never called.
      app.di.Preconditions.checkRequirement(applicationContext, Context.class);
      return new TransportRuntimeComponent(applicationContext);
    }

    @Override
    public ComponentBuilder setApplicationContext(Context applicationContext) {
      // Null is rejected here, so build can only fail when no context was set.
      this.applicationContext = (Context) app.di.Preconditions.checkNotNull(applicationContext);
      return this;
    }
  }
}
