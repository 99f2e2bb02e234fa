// Stand-in for React Native's bridge (com.facebook.react:react-android). The real maps are native
// and load React Native's Android-only JNI library, so they cannot run on the JVM. Only the members
// that this module, its package and its example call are here, named as React Native names them.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

annotation class ReactMethod

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(
  protected val reactApplicationContext: ReactApplicationContext
) : NativeModule

/** The app's context, holding the activity that the host attached last. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    private set

  /**
   * Only stores the activity. React Native's version also notifies the lifecycle listeners.
   */
  fun onHostResume(activity: Activity?) {
    currentActivity = activity
  }
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(throwable: Throwable)
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()
}

interface ReadableMap {
  fun getString(name: String): String?
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap

interface ReadableArray {
  fun toArrayList(): ArrayList<Any?>
}

/** A map as JavaScript sends it, built on the JVM; nested maps and arrays turn into plain ones. */
class JavaOnlyMap : WritableMap {
  private val entries = HashMap<String, Any?>()

  override fun getString(name: String) = entries[name] as String?

  override fun toHashMap() = HashMap(entries.mapValues { plain(it.value) })

  companion object {
    @JvmStatic
    fun of(vararg keysAndValues: Any?) = JavaOnlyMap().apply {
      for (i in keysAndValues.indices step 2) entries[keysAndValues[i] as String] = keysAndValues[i + 1]
    }
  }
}

class JavaOnlyArray private constructor(private val values: List<Any?>) : ReadableArray {
  override fun toArrayList() = ArrayList(values.map(::plain))

  companion object {
    @JvmStatic
    fun of(vararg values: Any?) = JavaOnlyArray(values.toList())
  }
}

private fun plain(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  else -> value
}
