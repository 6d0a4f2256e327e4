/*
 * Wires the transport runtime's object graph by hand from library factory classes, with Provider
 * fields linking each piece to those built before it. initialize assigns the providers in
 * dependency order, wraps some in DoubleCheck so they yield one cached instance, and ends with
 * transportRuntimeProvider. getTransportRuntime and getSchedulerInstance read from cached
 * providers, so repeated calls share one runtime and one store. ComponentBuilder needs a non-null
 * application context before build creates a component.
 */
package app.transport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.ExecutionModule_ExecutorFactory;
import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

import javax.inject.Provider;

final class TransportRuntimeComponent extends RuntimeComponent {

  private Provider contextProvider;

  private Provider eventStoreConfigProvider;

  private Provider eventStoreProvider;

  private Provider schedulingConfigProvider;

  private Provider uploaderProvider;

  private Provider schedulerProvider;

  private Provider sqliteEventStoreProvider;

  private Provider sqliteStoreProvider;

  private Provider eventStoreBackendProvider;

  private Provider transportFactoryProvider;

  private Provider contextualLoggerProvider;

  private Provider transportRuntimeProvider;

  private Provider clockProvider;

  private TransportRuntimeComponent(Context applicationContext) {
    initialize(applicationContext);
  }

  public static Factory builder() {
    return new ComponentBuilder();
  }

  /**
   * Order matters: each factory receives the current value of earlier fields, so reading a field
   * before its assignment line would hand that factory null.
   */
  private void initialize(final Context applicationContextParam) {
    // DoubleCheck memoizes: the wrapped factory runs on the first get, and every later get returns
    // that same object.
    this.clockProvider = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
    this.contextProvider = InstanceFactory.create(applicationContextParam);
    // Not wrapped, so every get builds a fresh object from the context and both clock factories.
    this.eventStoreConfigProvider =
        CreationContextFactory_Factory.create(
            this.contextProvider,
            TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create());
    // The cast narrows the raw Provider field back to the CreationContextFactory_Factory assigned
    // just above.
    this.eventStoreProvider =
        DoubleCheck.provider(
            MetadataBackendRegistry_Factory.create(
                this.contextProvider,
                (CreationContextFactory_Factory) this.eventStoreConfigProvider));
    this.schedulingConfigProvider =
        SchemaManager_Factory.create(
            this.contextProvider,
            EventStoreModule_DbNameFactory.create(),
            EventStoreModule_SchemaVersionFactory.create());
    this.uploaderProvider =
        DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(this.contextProvider));
    // Cached SQLiteEventStore built from both clocks, the store config, the schema provider and
    // the package-name provider; getSchedulerInstance returns this one instance, and close shuts
    // it.
    this.schedulerProvider =
        DoubleCheck.provider(
            SQLiteEventStore_Factory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                EventStoreModule_StoreConfigFactory.create(),
                this.schedulingConfigProvider,
                this.uploaderProvider));
    this.sqliteEventStoreProvider =
        SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
    this.sqliteStoreProvider =
        SchedulingModule_WorkSchedulerFactory.create(
            this.contextProvider,
            this.schedulerProvider,
            (SchedulingConfigModule_ConfigFactory) this.sqliteEventStoreProvider,
            TimeModule_UptimeClockFactory.create());
    // schedulerProvider is passed twice, so two of the DefaultScheduler's dependencies are filled
    // by the same cached store.
    this.eventStoreBackendProvider =
        DefaultScheduler_Factory.create(
            this.clockProvider,
            this.eventStoreProvider,
            (SchedulingModule_WorkSchedulerFactory) this.sqliteStoreProvider,
            this.schedulerProvider,
            this.schedulerProvider);
    // Uploader_Factory gets the cached store in three positions, plus the executor provider held
    // in clockProvider.
    this.transportFactoryProvider =
        Uploader_Factory.create(
            this.contextProvider,
            this.eventStoreProvider,
            this.schedulerProvider,
            this.sqliteStoreProvider,
            this.clockProvider,
            this.schedulerProvider,
            TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create(),
            this.schedulerProvider);
    this.contextualLoggerProvider =
        WorkInitializer_Factory.create(
            this.clockProvider,
            this.schedulerProvider,
            this.sqliteStoreProvider,
            this.schedulerProvider);
    // Arguments map by position to TransportRuntime's constructor: the DefaultScheduler provider
    // as Scheduler, the Uploader provider as Uploader and the WorkInitializer provider as
    // initializer. The DoubleCheck wrapper makes that constructor, and its ensureContextsScheduled
    // call, run once per component.
    this.transportRuntimeProvider =
        DoubleCheck.provider(
            TransportRuntimeFactory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                this.eventStoreBackendProvider,
                this.transportFactoryProvider,
                this.contextualLoggerProvider));
  }

  @Override
  EventStore getSchedulerInstance() {
    // Returns the same cached store on every call; the field is a raw Provider, so the cast is
    // checked only at run time.
    return (EventStore) this.schedulerProvider.get();
  }

  @Override
  TransportRuntime getTransportRuntime() {
    // The first call constructs the runtime, and later calls return it.
    return (TransportRuntime) this.transportRuntimeProvider.get();
  }

  /**
   * build can run more than once and creates a new component each time.
   */
  private static final class ComponentBuilder implements RuntimeComponent.Factory {

    private Context applicationContext;

    @Override
    public RuntimeComponent build() {
      // Refuses to build while no context has been set.
      Preconditions.checkBuilderRequirement(applicationContext, Context.class);
      return new TransportRuntimeComponent(applicationContext);
    }

    @Override
    public ComponentBuilder setApplicationContext(Context applicationContext) {
      // Rejects null as soon as it is set, ahead of build's own check.
      this.applicationContext = (Context) Preconditions.checkNotNull(applicationContext);
      return this;
    }
  }
}
