package unified.vpn.sdk

import java.util.concurrent.ConcurrentHashMap

/** Gives one shared instance of each class, made with its no-argument constructor when first asked for. */
class DepsLocator private constructor() {
    private val instances = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> provide(type: Class<T>): T =
        type.cast(instances.computeIfAbsent(type) { type.getDeclaredConstructor().newInstance() })

    companion object {
        private val INSTANCE = DepsLocator()

        fun instance(): DepsLocator = INSTANCE
    }
}
