/*
 * Tests the module on Robolectric through Host, by checking the exact JavaScript strings that the
 * page receives, how its promises settle, and the cookie value kept in shared preferences. A
 * shadow records the WebView debugging flag, and the last tests check the Utils helpers directly.
 */
package com.quadevia.webanalytics

import android.content.Context
import android.webkit.WebView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.net.URLDecoder

/** Keeps what WebView.setWebContentsDebuggingEnabled was given, which Robolectric's WebView drops. */
@Implements(WebView::class)
class DebuggingWebView : ShadowWebView() {
  companion object {
    /**
     * This is kept in the companion, so it holds the last value across WebView instances, and a
     * test reads it only after setting it.
     */
    var debugging = false

    @Suppress("ACCIDENTAL_OVERRIDE")
    @JvmStatic
    @Implementation
    fun setWebContentsDebuggingEnabled(enabled: Boolean) {
      debugging = enabled
    }
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DebuggingWebView::class])
class WebAnalyticsTest {
  private val host = Host()
  private val analytics = host.module
  /**
   * This is the preference file and key that the module reads and writes, so tests can seed it or
   * inspect it directly.
   */
  private val saved = host.context.getSharedPreferences("WebAnalyticsPreferences", Context.MODE_PRIVATE)

  /**
   * Calls are only delivered once the page has finished, so tests that check page calls start
   * here.
   */
  private fun load() {
    analytics.initializeWebMode(PAGE, host.promise("init"))
    host.finishLoad()
  }

  private fun addedConfig(): JSONObject {
    analytics.addInstance(JavaOnlyMap.of("name", "main", "id", "G-1"), host.promise("add"))
    // This takes the second quoted argument of addProject and decodes it back into the config that
    // the module sent.
    val encoded = Regex("""addProject\("main", "(.*)"\)""").matchEntire(host.lastCall!!)!!.groupValues[1]
    return JSONObject(URLDecoder.decode(encoded, "UTF-8"))
  }

  @Test
  fun registersUnderItsName() {
    assertEquals("WebAnalytics", analytics.getName())
  }

  @Test
  fun loadsThePageAndResolvesOnceItHasFinished() {
    analytics.initializeWebMode(PAGE, host.promise("init"))
    val loaded = shadowOf(host.page).lastLoadDataWithBaseURL
    assertEquals(listOf("http://localhost", PAGE), listOf(loaded.baseUrl, loaded.data))
    assertTrue(host.page!!.settings.javaScriptEnabled)
    // The promise is still pending until onPageFinished fires.
    assertEquals(emptyList<String>(), host.settled)
    host.finishLoad()
    assertEquals(listOf("init resolved"), host.settled)
  }

  @Test
  fun addsAndRemovesInstances() {
    load()
    analytics.setUserId("", host.promise("user"))
    // An empty user id leaves user_id out entirely, and debug_mode defaults to false after the
    // given keys.
    assertEquals("""{"name":"main","id":"G-1","debug_mode":false}""", addedConfig().toString())
    analytics.removeInstance("main", host.promise("remove"))
    assertEquals("""deleteProject("main")""", host.lastCall)
  }

  @Test
  fun carriesUserIdAndDebugModeIntoLaterInstances() {
    load()
    analytics.setUserId("u-7", host.promise("user"))
    analytics.debugMode(true, host.promise("debug"))
    assertTrue(DebuggingWebView.debugging)
    val config = addedConfig()
    // Settings made before addInstance are merged into its config as user_id and debug_mode.
    assertEquals(listOf("u-7", true), listOf(config["user_id"], config["debug_mode"]))
    analytics.debugMode(false, host.promise("debug"))
    assertFalse(DebuggingWebView.debugging)
  }

  @Test
  fun logsEventsAndViews() {
    load()
    analytics.logEvent("buy", JavaOnlyMap.of("item", "tea cup"), host.promise("event"))
    // For example, {"item":"tea cup"} is encoded with a space as %20, never as +.
    assertEquals("""logEvent("buy", "%7B%22item%22%3A%22tea%20cup%22%7D")""", host.lastCall)
    analytics.logPageView(JavaOnlyMap.of("title", "Home"), host.promise("page"))
    assertEquals("""logPageView("%7B%22title%22%3A%22Home%22%7D")""", host.lastCall)
    analytics.logScreenView(JavaOnlyMap.of("screen", "Cart"), host.promise("screen"))
    assertEquals("""logScreenView("%7B%22screen%22%3A%22Cart%22%7D")""", host.lastCall)
  }

  @Test
  fun savesCookiesWhileOnAndHandsThemToTheNextLoad() {
    analytics.persistCookies(true, host.promise("persist"))
    load()
    // Returning true means the navigation is cancelled. The stored value is decoded, so
    // _ga%3DGA1.2.3 becomes _ga=GA1.2.3 and is replayed on the next finish.
    assertTrue(host.navigate("local://store_cookies?cookies=_ga%3DGA1.2.3"))
    host.finishLoad()
    assertEquals("""loadGA4Cookies("_ga=GA1.2.3")""", host.lastCall)
  }

  @Test
  fun savesNothingWhileOffAndClearsAtTheNextLoad() {
    saved.edit().putString("wa_ga_cookies", "_ga=old").commit()
    analytics.initializeWebMode(PAGE, host.promise("init"))
    assertTrue(host.navigate("local://store_cookies?cookies=_ga%3Dnew"))
    // With persisting off by default, a store request leaves the old value untouched.
    assertEquals("_ga=old", saved.getString("wa_ga_cookies", null))
    host.finishLoad()
    assertFalse(saved.contains("wa_ga_cookies"))
    // At the next finish the saved cookies are removed and nothing is sent to the page.
    assertNull(host.lastCall)
  }

  @Test
  fun cancelsOtherLocalActionsAndLetsOtherUrlsLoad() {
    analytics.persistCookies(true, host.promise("persist"))
    load()
    assertTrue(host.navigate("local://open?cookies=a"))
    assertTrue(host.navigate("local://store_cookies?other=a"))
    assertFalse(saved.contains("wa_ga_cookies"))
    assertFalse(host.navigate("http://example.com/"))
  }

  @Test
  fun dropsCallsBeforeThePageOrWithoutAnActivity() {
    analytics.logEvent("early", JavaOnlyMap.of(), host.promise("early"))
    // Without a page, the call still resolves, and the next assertion shows it is not queued for
    // later.
    assertEquals(listOf("early resolved"), host.settled)
    load()
    assertNull(host.lastCall)

    val detached = Host(attached = false)
    detached.module.initializeWebMode(PAGE, detached.promise("init"))
    detached.module.debugMode(true, detached.promise("debug"))
    // Without an activity no WebView is created, and both calls reject with their messages.
    assertNull(detached.page)
    assertEquals(listOf(
      "init rejected: Can't initialize WebView, missing activity context",
      "debug rejected: Can't set debug mode, missing activity context"
    ), detached.settled)
  }

  @Test
  fun encodesAsJavaScriptsEncodeURIComponent() {
    // Unreserved marks stay as they are, while % becomes %25, é becomes its UTF-8 bytes %C3%A9,
    // and + becomes %2B.
    assertEquals("a%20b-_.!~*'()%25%C3%A9%2B", Utils.encodeURIComponent("a b-_.!~*'()%é+"))
  }

  @Test
  fun convertsNestedMapsAndArraysToJson() {
    val map = JavaOnlyMap.of("a", JavaOnlyMap.of("b", JavaOnlyArray.of("c", true, JavaOnlyMap.of("d", null))))
    // Nested maps and arrays become JSON objects and arrays, and a null value stays as JSON null.
    assertEquals("""{"a":{"b":["c",true,{"d":null}]}}""", Utils.convertMapToJson(map).toString())
  }
}
