/*
 * Builds the split-install component graph and also serves as a LoaderFactory. createComponent
 * wires one ContextFactory into providers for service, storage and registry objects, then combines
 * them into listener, session and monitor factories behind a manager provider.
 * getModulesToUninstallIfEmulated reads a string set from private preferences, and build returns a
 * ContextLoader. The no-argument constructor leaves context null.
 */
package unnamed;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class SplitComponentFactory implements LoaderFactory {
    public final int mode;
    public Context context;

    /**
     * Leaves context null and mode 1, so build takes its default branch and createComponent throws
     * until context is assigned.
     */
    public SplitComponentFactory() {
        this.mode = 1;
    }

    public SplitComponentFactory(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    public SplitInstallComponent createComponent() {
        Context context = this.context;
        if (context == null) {
            // The message names the Context class, for example "android.content.Context must be
            // set".
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        } else {
            SplitInstallComponent component = new SplitInstallComponent();
            component.baseProvider = CachedProvider.of(DefaultProvider.INSTANCE);
            ContextFactory contextFactory = new ContextFactory(context);
            component.contextProvider = contextFactory;
            InstanceProvider serviceProvider = CachedProvider.of(new ServiceFactory(contextFactory, new SplitFactory(contextFactory, 12)));
            component.serviceProvider = serviceProvider;
            component.packageFactory = new PackageFactory(contextFactory, 22);
            InstanceProvider storageProvider = CachedProvider.of(new StorageFactory(contextFactory, 23));
            component.storageProvider = storageProvider;
            // This one registryProvider instance is reused below for the registry, store and
            // several session slots.
            InstanceProvider registryProvider = CachedProvider.of(new RegistryFactory(false, component.packageFactory, storageProvider));
            component.registryProvider = registryProvider;
            ConstantFactory constantFactory = new ConstantFactory(10);
            // stateFactory combines the context, the registry and a constant factory; the
            // listener, session and monitor factories all share it.
            CompositeFactory stateFactory = new CompositeFactory(contextFactory, registryProvider, constantFactory, 3);
            InstanceProvider baseProvider = component.baseProvider;
            ListenerFactory listenerFactory = new ListenerFactory();
            listenerFactory.baseProvider = baseProvider;
            listenerFactory.serviceProvider = serviceProvider;
            listenerFactory.stateProvider = stateFactory;
            listenerFactory.registryProvider = registryProvider;
            listenerFactory.storeProvider = registryProvider;
            // SessionFactory receives registryProvider three times, in its third, sixth and
            // seventh slots.
            SessionFactory sessionFactory = new SessionFactory(contextFactory, serviceProvider, registryProvider, stateFactory, baseProvider, registryProvider, registryProvider);
            MonitorFactory monitorFactory = new MonitorFactory();
            monitorFactory.baseProvider = baseProvider;
            monitorFactory.registryProvider = registryProvider;
            monitorFactory.stateProvider = stateFactory;
            monitorFactory.storeProvider = registryProvider;
            // Set last because it depends on every provider built above; moving it earlier would
            // capture unset fields.
            component.managerProvider = CachedProvider.of(new CompositeFactory(listenerFactory, sessionFactory, monitorFactory, 7));
            return component;
        }
    }

    public Set getModulesToUninstallIfEmulated() {
        Set stringSet;
        // Synchronizes on the class, so reads from all instances are serialized against each
        // other.
        synchronized (SplitComponentFactory.class) {
            try {
                // Reads private preferences. A missing key, a null result or any
                // exception all give an empty set, so callers never get null. A set returned by
                // SharedPreferences must not be modified.
                stringSet = context.getSharedPreferences("playcore_split_install_internal", Context.MODE_PRIVATE).getStringSet("modules_to_uninstall_if_emulated", new HashSet());
                if (stringSet == null) {
                    stringSet = new HashSet();
                }
            } catch (Exception ignored) {
                stringSet = new HashSet();
            }
        }
        return stringSet;
    }

    @Override
    public Loader build(LoaderRegistry registry) {
        // Mode 2 builds a ContextLoader with 0; every other mode, including the default 1, uses 2.
        // The registry argument plays no part in the result.
        switch (mode) {
            case 2:
                return new ContextLoader(context, 0);
            default:
                return new ContextLoader(context, 2);
        }
    }
}
