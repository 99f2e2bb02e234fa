package com.quadevia.webanalytics

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import org.json.JSONException
import org.json.JSONObject
import java.net.URLDecoder

/**
 * Bridges React Native analytics calls into a hidden WebView whose page defines addProject,
 * deleteProject, logEvent, logPageView, logScreenView and loadGA4Cookies. Each call is queued on
 * the UI thread and silently dropped while wb is null or no activity is attached; without an
 * activity, debugMode and initializeWebMode reject instead.
 */
class WebAnalyticsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

  /**
   * Set only by initializeWebMode on the UI thread; every helper that sends a script null-checks
   * it, so earlier calls are dropped.
   */
  private var wb: WebView? = null
  /**
   * Besides toggling WebView debugging, it is written into each later project config as
   * debug_mode, so instances already added keep their old value.
   */
  private var debugMode = false
  /**
   * Null or empty means no user_id goes into configs; a change affects only instances added
   * afterwards.
   */
  private var userId: String? = null
  /**
   * While false, store_cookies navigations are ignored and getStoredCookies deletes any saved
   * value.
   */
  private var persistCookies = false

  override fun getName(): String {
    return "WebAnalytics"
  }

  @ReactMethod
  fun debugMode(enabled: Boolean, promise: Promise) {
    // Stored before the activity check, so a call that is rejected still changes the debug_mode
    // sent with later configs.
    this.debugMode = enabled
    reactApplicationContext.currentActivity?.runOnUiThread {
      WebView.setWebContentsDebuggingEnabled(enabled)
      promise.resolve(Arguments.createMap())
    } ?: promise.reject(Exception("Can't set debug mode, missing activity context"))
  }
  
  @ReactMethod
  fun persistCookies(persist: Boolean, promise: Promise) {
    // Only flips the flag; the effect shows at the next store_cookies navigation or the next page
    // load.
    this.persistCookies = persist
    promise.resolve(Arguments.createMap())
  }
  
  /**
   * Returns the saved cookie string, or empty when nothing is saved, persistence is off, or
   * reading throws; onPageFinished treats empty as nothing to load.
   */
  fun getStoredCookies(): String {
    try {
      val sharedPreferences = reactApplicationContext.getSharedPreferences("WebAnalyticsPreferences", Context.MODE_PRIVATE)

      if (!persistCookies) {
        // With persistence off, the saved entry is removed as a side effect of reading, so turning
        // persistence off and then reloading clears it.
        sharedPreferences.edit().remove("wa_ga_cookies").apply()
        return ""
      }

      val storedCookies = sharedPreferences.getString("wa_ga_cookies", null)

      return storedCookies ?: ""
    } catch (e: Exception) {
      e.printStackTrace()
      return ""
    }
  }

  @ReactMethod
  fun logEvent(name: String, data: ReadableMap, promise: Promise) {
    try {
      // Errors from encoding land in the catch and reject the promise.
      val strData = Utils.getEncodedJSONString(data)
      logEventToWb(name, strData)
      // Resolves as soon as the script is queued, not after the page runs it, and it also resolves
      // when no WebView or activity exists.
      promise.resolve(Arguments.createMap())
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun logPageView(data: ReadableMap, promise: Promise) {
    try {
      val strData = Utils.getEncodedJSONString(data)
      logPageViewToWb(strData)
      promise.resolve(Arguments.createMap())
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun logScreenView(data: ReadableMap, promise: Promise) {
    try {
      val strData = Utils.getEncodedJSONString(data)
      logScreenViewToWb(strData)
      promise.resolve(Arguments.createMap())
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun setUserId(userId: String?, promise: Promise) {
    try {
      this.userId = userId
      promise.resolve(Arguments.createMap())
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod
  @Throws(JSONException::class)
  fun addInstance(config: ReadableMap, promise: Promise) {
    // There is no catch here, unlike the log methods, so an error from reading or converting the
    // map is thrown out of the call instead of rejecting the promise.
    val name = config.getString("name")
    // The whole map, name included, becomes the JSON that addInstanceToWb extends.
    val configJson = Utils.convertMapToJson(config)
    addInstanceToWb(name, configJson)
    promise.resolve(Arguments.createMap())
  }

  @ReactMethod
  fun removeInstance(name: String, promise: Promise) {
    removeInstanceFromWb(name)
    promise.resolve(Arguments.createMap())
  }

  @ReactMethod
  fun initializeWebMode(html: String, promise: Promise) {
    reactApplicationContext.currentActivity?.runOnUiThread {
      try {
        // Re-checked inside the queued block because the activity can detach between queueing and
        // running.
        if (reactApplicationContext.currentActivity == null) {
          promise.reject(Exception("Can't initialize WebView, missing activity context"))
          return@runOnUiThread
        }

        val context = reactApplicationContext.currentActivity!!
        // A new WebView on every call; assigning it to wb replaces any earlier one.
        val webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        webView.settings.allowContentAccess = true
        webView.settings.allowFileAccess = true
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.allowUniversalAccessFromFileURLs = true

        // Enable DOM storage
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true

        // Enable cookies
        val cookieManager = CookieManager.getInstance()
        // CookieManager is a process-wide singleton, so this setting also applies to other
        // WebViews in the app.
        cookieManager.setAcceptCookie(true)

        webView.webViewClient = object : WebViewClient() {
          override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            
            // Check for our custom protocol
            if (url.startsWith("local://")) {
              Log.d("WebAnalytics", "Intercepted local URL: $url")
              val action = url.substringAfter("local://").substringBefore("?")
              val queryString = url.substringAfter("?", "")
              
              if (action == "store_cookies") {
                if (!persistCookies) {
                  return true
                }

                Log.d("WebAnalytics", "SaveData action with query: $queryString")
                
                // Parse cookies from query string
                val queryParams = queryString.split("&")
                var cookiesParam: String? = null
                
                for (param in queryParams) {
                  // The limit of 2 keeps later = signs in the value, so cookies=a=1 gives the key
                  // cookies and the value a=1; the first cookies parameter wins.
                  val keyValue = param.split("=", limit = 2)
                  if (keyValue.size == 2 && keyValue[0] == "cookies") {
                    cookiesParam = keyValue[1]
                    break
                  }
                }
                
                if (cookiesParam != null) {
                  // Decoded once, so a%3D1%3B%20b%3D2 is stored as a=1; b=2, which is the exact
                  // string later passed to loadGA4Cookies; a + also becomes a space.
                  val decodedCookies = URLDecoder.decode(cookiesParam, "UTF-8")
                  Log.d("WebAnalytics", "Extracted cookies: $decodedCookies")
                  
                  try {
                    // Store cookies in SharedPreferences
                    reactApplicationContext.getSharedPreferences("WebAnalyticsPreferences", Context.MODE_PRIVATE)
                      .edit()
                      .putString("wa_ga_cookies", decodedCookies)
                      .apply()
                    
                    Log.d("WebAnalytics", "Cookies saved to SharedPreferences with key: wa_ga_cookies")
                  } catch (e: Exception) {
                    Log.e("WebAnalytics", "Error saving cookies to SharedPreferences", e)
                  }
                } else {
                  Log.d("WebAnalytics", "No cookies parameter found in the query")
                }
                return true
              } else {
                Log.d("WebAnalytics", "Unknown action: $action with query: $queryString")
                return true
              }
            }
            
            // Let WebView handle other URLs
            return false
          }

          // Runs after every page load, including the first one started by loadDataWithBaseURL, so
          // the caller of initializeWebMode waits for the page and not just for the WebView.
          override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Force cookie sync when page finishes loading
            cookieManager.flush()

            // Check if there is a cookie to load at the beginning
            val storedCookies = getStoredCookies()
            if(storedCookies.isNotEmpty()){
              // Posted as a separate UI task, so it runs after this callback returns, using
              // whatever WebView wb holds at that time.
              reactApplicationContext.currentActivity?.runOnUiThread {
                wb?.evaluateJavascript("loadGA4Cookies(${jsString(storedCookies)})", null)
              }
            }
                        
            promise.resolve(Arguments.createMap())
          }
        }
        
        webView.webChromeClient = WebChromeClient()

        webView.loadDataWithBaseURL("http://localhost", html, "text/html", "UTF-8", null)
        // Stored while the page may still be loading, so scripts queued before onPageFinished can
        // reach a page whose functions are not yet defined.
        this.wb = webView
      } catch (e: Exception) {
        e.printStackTrace()
        promise.reject(e)
      }
    } ?: promise.reject(Exception("Can't initialize WebView, missing activity context"))
  }

  /**
   * JSONObject.quote escapes and wraps the text in double quotes, so a"b arrives as the literal
   * "a\"b"; a null value becomes the quoted text "null".
   */
  private fun jsString(value: String?): String {
    return JSONObject.quote(value.toString())
  }

  private fun addInstanceToWb(name: String?, config: JSONObject) {
    // Mutates the caller's JSONObject: debug_mode is always added, and user_id only when set, for
    // example userId u1 adds "user_id":"u1".
    config.put("debug_mode", debugMode)
    if (!userId.isNullOrEmpty()) {
      config.put("user_id", userId)
    }
          
    // The config is passed through Utils.encodeURIComponent and then quoted, so addProject
    // receives a string, not an object literal.
    val encodedConfig = Utils.encodeURIComponent(config.toString())
    reactApplicationContext.currentActivity?.runOnUiThread {
      wb?.evaluateJavascript(
        "addProject(${jsString(name)}, ${jsString(encodedConfig)})",
        null
      )
    }
  }

  private fun removeInstanceFromWb(name: String) {
    reactApplicationContext.currentActivity?.runOnUiThread {
      wb?.evaluateJavascript(
        "deleteProject(${jsString(name)})",
        null
      )
    }
  }

  /**
   * Like the other log helpers, this uses the data string from Utils.getEncodedJSONString as given
   * and only adds quoting.
   */
  private fun logEventToWb(name: String, data: String) {
    reactApplicationContext.currentActivity?.runOnUiThread {
      wb?.evaluateJavascript(
        "logEvent(${jsString(name)}, ${jsString(data)})",
        null
      )
    }
  }

  private fun logPageViewToWb(data: String) {
    reactApplicationContext.currentActivity?.runOnUiThread {
      wb?.evaluateJavascript(
        "logPageView(${jsString(data)})",
        null
      )
    }
  }

  private fun logScreenViewToWb(data: String) {
    reactApplicationContext.currentActivity?.runOnUiThread {
      wb?.evaluateJavascript(
        "logScreenView(${jsString(data)})",
        null
      )
    }
  }
}
