package com.quadevia.webanalytics

import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject
import java.net.URLEncoder

object Utils {
  /** The whole map as JSON, nested maps and arrays included. */
  fun convertMapToJson(map: ReadableMap): JSONObject {
    return JSONObject(map.toHashMap())
  }

  /**
   * Gives what JavaScript's encodeURIComponent gives, since the page decodes with
   * decodeURIComponent: a space is %20, and - _ . ! ~ * ' ( ) stay as they are.
   */
  fun encodeURIComponent(value: String): String {
    // URLEncoder does form encoding, so a space comes out as + and ! ' ( ) ~ are escaped. A + in
    // the input is already %2B at this point, so only the + made from spaces turn into %20.
    return URLEncoder.encode(value, "UTF-8")
      .replace("+", "%20")
      .replace("%21", "!")
      .replace("%27", "'")
      .replace("%28", "(")
      .replace("%29", ")")
      .replace("%7E", "~")
  }

  fun getEncodedJSONString(map: ReadableMap): String {
    // {"a":1} gives %7B%22a%22%3A1%7D.
    return encodeURIComponent(convertMapToJson(map).toString())
  }
}
