/*
 * Walks the module through a typical session, with Host standing in for React Native and the
 * WebView engine. Each step makes one call, prints the page's newest JavaScript call if it
 * changed, then prints and clears the promises that settled. The order of steps matters: the page
 * must be created and finish loading before later calls reach it.
 */
package com.quadevia.webanalytics

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example, kept out of the test run: the calls that an app's JavaScript makes, printing
 * each call that the page receives and each promise that settles. mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val host = Host()
    val analytics = host.module
    // The call printed last, so that a step that sends nothing new prints no page line.
    var shown: String? = null
    fun step(what: String, call: () -> Unit) {
      println("> $what")
      call()
      // Before initializeWebMode there is no WebView, so the null check keeps lastCall from being
      // read on a missing page.
      if (host.page != null && host.lastCall != shown) shown = host.lastCall.also { println("  page got: $it") }
      host.settled.forEach { println("  promise: $it") }
      // Clearing after each step means every step prints only the promises that it settled.
      host.settled.clear()
    }

    step("initializeWebMode(page)") { analytics.initializeWebMode(PAGE, host.promise("initializeWebMode")) }
    // Firing onPageFinished is what resolves the initializeWebMode promise; calls made before this
    // point would be dropped.
    step("(the page finishes loading)") { host.finishLoad() }
    step("persistCookies(true)") { analytics.persistCookies(true, host.promise("persistCookies")) }
    step("setUserId(\"user-42\")") { analytics.setUserId("user-42", host.promise("setUserId")) }
    step("debugMode(true)") { analytics.debugMode(true, host.promise("debugMode")) }
    step("addInstance({name: \"main\", measurementId: \"G-TEST\"})") {
      analytics.addInstance(JavaOnlyMap.of("name", "main", "measurementId", "G-TEST"), host.promise("addInstance"))
    }
    step("logEvent(\"purchase\", {value: 9.5, items: [\"tea\", \"cup\"]})") {
      analytics.logEvent("purchase", JavaOnlyMap.of("value", 9.5, "items", JavaOnlyArray.of("tea", "cup")), host.promise("logEvent"))
    }
    step("logPageView({page_title: \"Home\"})") {
      analytics.logPageView(JavaOnlyMap.of("page_title", "Home"), host.promise("logPageView"))
    }
    step("logScreenView({screen_name: \"Cart\"})") {
      analytics.logScreenView(JavaOnlyMap.of("screen_name", "Cart"), host.promise("logScreenView"))
    }
    step("(the page stores its cookies)") {
      // The cookie value arrives percent-encoded: _ga%3DGA1.1.42 is stored as _ga=GA1.1.42,
      // because persistCookies was turned on earlier.
      println("  cancelled: " + host.navigate("local://store_cookies?cookies=_ga%3DGA1.1.42"))
    }
    step("removeInstance(\"main\")") { analytics.removeInstance("main", host.promise("removeInstance")) }
    // With cookies persisted, this load hands the stored value back to the page through
    // loadGA4Cookies.
    step("(the page loads again)") { host.finishLoad() }
  }
}
