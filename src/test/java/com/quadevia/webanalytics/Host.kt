package com.quadevia.webanalytics

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Declares, with empty bodies, each function the module calls on the page. Robolectric runs no
 * script, so each call is only recorded.
 */
const val PAGE = "<script>function addProject(name, config) {} function deleteProject(name) {} " +
  "function logEvent(name, data) {} function logPageView(data) {} function logScreenView(data) {} " +
  "function loadGA4Cookies(cookies) {}</script>"

/**
 * Plays the host: React Native (an activity attached to the app's context, the module taken from
 * WebAnalyticsPackage) and the WebView engine, whose page finishing and navigating Robolectric's
 * WebView leaves to the WebViewClient that the module set.
 */
class Host(attached: Boolean = true) {
  val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
  val module = WebAnalyticsPackage().createNativeModules(context).single() as WebAnalyticsModule
  val settled = mutableListOf<String>()

  init {
    // Without an activity, initializeWebMode and debugMode reject, and no WebView is made.
    if (attached) context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
  }

  /** The module's WebView, reached through its private field. */
  val page: WebView?
    get() = WebAnalyticsModule::class.java.getDeclaredField("wb").apply { isAccessible = true }.get(module) as WebView?

  /** The last JavaScript call that the page received. */
  val lastCall: String?
    get() = shadowOf(page).lastEvaluatedJavascript

  /**
   * Each settlement is appended to settled as text, in order. A promise that never settles adds
   * nothing.
   */
  fun promise(call: String) = object : Promise {
    override fun resolve(value: Any?) {
      settled += "$call resolved"
    }

    override fun reject(throwable: Throwable) {
      settled += "$call rejected: ${throwable.message}"
    }
  }

  /**
   * Needs initializeWebMode first, because until then page is null.
   */
  fun finishLoad() = shadowOf(page).webViewClient.onPageFinished(page, "http://localhost/")

  /** The page navigating to url; true where the module cancels it. */
  fun navigate(url: String) = shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  })
}
