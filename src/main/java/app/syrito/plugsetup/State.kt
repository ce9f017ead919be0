package app.syrito.plugsetup

import android.content.Context

/**
 * What pairing and installing have reached, kept in SharedPreferences so the services can write it
 * and the activity read it.
 */
class State(ctx: Context) {
  private val prefs = ctx.getSharedPreferences("state", Context.MODE_PRIVATE)

  var installing: Boolean
    get() = prefs.getBoolean("installing", false)
    set(v) = prefs.edit().putBoolean("installing", v).apply()

  var installResult: String
    get() = prefs.getString("installResult", "")!!
    set(v) = put("installResult", v)

  var installStatus: String
    get() = prefs.getString("installStatus", "")!!
    set(v) = put("installStatus", v)

  var downloaded: String?
    get() = prefs.getString("downloaded", null)
    set(v) = put("downloaded", v)

  var updateToken: String?
    get() = prefs.getString("updateToken", null)
    set(v) = put("updateToken", v)

  var poboCode: String?
    get() = prefs.getString("poboCode", null)
    set(v) = put("poboCode", v)

  var baseUrl: String
    get() = prefs.getString("baseUrl", BuildConfig.DEFAULT_BASE_URL)!!
    set(v) = put("baseUrl", v)

  /** "" before pairing starts, then "looking", "paired", "failed" or "stopped". */
  var pairStatus: String
    get() = prefs.getString("pairStatus", "")!!
    set(v) = put("pairStatus", v)

  var paired: Boolean
    get() = prefs.getBoolean("paired", false)
    set(v) = prefs.edit().putBoolean("paired", v).apply()

  private fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()
}
