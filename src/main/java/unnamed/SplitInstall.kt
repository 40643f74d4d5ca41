package unnamed

import android.content.Context
import java.util.concurrent.Executors

// The split-install component that SplitComponentFactory wires: providers of its parts.

/** Gives one part of the component on each get(). */
fun interface InstanceProvider {
    fun get(): Any?
}

/** Gives its source's instance, made on the first get() and kept. */
class CachedProvider private constructor(source: InstanceProvider) : InstanceProvider {
    private val value by lazy { source.get() }

    override fun get(): Any? = value

    companion object {
        @JvmStatic
        fun of(source: InstanceProvider): InstanceProvider = source as? CachedProvider ?: CachedProvider(source)
    }
}

/** The component's background executor. */
object DefaultProvider : InstanceProvider {
    override fun get(): Any = Executors.newSingleThreadExecutor()
}

class ContextFactory(private val context: Context) : InstanceProvider {
    override fun get(): Context = context
}

/** A part made of other parts: the list of its sources' instances. */
open class CompositeFactory(private vararg val sources: InstanceProvider?) : InstanceProvider {
    @JvmField var kind = 0

    constructor(a: InstanceProvider, b: InstanceProvider, c: InstanceProvider, kind: Int) : this(a, b, c) {
        this.kind = kind
    }

    override fun get(): Any? = sources.map { it?.get() }
}

/** The names of the splits installed with the app. */
class SplitFactory(private val context: InstanceProvider, @JvmField val kind: Int) : InstanceProvider {
    override fun get(): Any = (context.get() as Context).let {
        it.packageManager.getPackageInfo(it.packageName, 0).splitNames?.toSet() ?: emptySet<String>()
    }
}

class ServiceFactory(context: InstanceProvider, splits: InstanceProvider) : CompositeFactory(context, splits)

class PackageFactory(private val context: InstanceProvider, @JvmField val kind: Int) : InstanceProvider {
    override fun get(): Any = (context.get() as Context).packageName
}

/** The split-install preferences. */
class StorageFactory(private val context: InstanceProvider, @JvmField val kind: Int) : InstanceProvider {
    override fun get(): Any = (context.get() as Context).getSharedPreferences("playcore_split_install_internal", 0)
}

class RegistryFactory(@JvmField val emulated: Boolean, packageName: InstanceProvider, storage: InstanceProvider) :
    CompositeFactory(packageName, storage)

class ConstantFactory(private val value: Int) : InstanceProvider {
    override fun get(): Any = value
}

class SessionFactory(vararg sources: InstanceProvider) : CompositeFactory(*sources)

/** Its parts are set one by one after it is made. */
open class ListenerFactory : InstanceProvider {
    @JvmField var baseProvider: InstanceProvider? = null
    @JvmField var serviceProvider: InstanceProvider? = null
    @JvmField var stateProvider: InstanceProvider? = null
    @JvmField var registryProvider: InstanceProvider? = null
    @JvmField var storeProvider: InstanceProvider? = null

    override fun get(): Any? = listOf(baseProvider, serviceProvider, stateProvider, registryProvider, storeProvider).map { it?.get() }
}

class MonitorFactory : ListenerFactory()

class SplitInstallComponent {
    lateinit var baseProvider: InstanceProvider
    lateinit var contextProvider: ContextFactory
    lateinit var serviceProvider: InstanceProvider
    lateinit var packageFactory: PackageFactory
    lateinit var storageProvider: InstanceProvider
    lateinit var registryProvider: InstanceProvider
    lateinit var managerProvider: InstanceProvider
}

class LoaderRegistry

interface Loader

fun interface LoaderFactory {
    fun build(registry: LoaderRegistry): Loader
}

/** A loader bound to a context; mode is the kind its factory asked for. */
class ContextLoader(@JvmField val context: Context?, @JvmField val mode: Int) : Loader
