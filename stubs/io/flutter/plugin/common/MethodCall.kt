/*
 * Stand-in for the Flutter engine's MethodCall: the method's name and its arguments, which the
 * Dart side sends as a map.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under key in the arguments map, or null when it is absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
