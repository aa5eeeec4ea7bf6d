/*
 * Base activity that sets up each screen built on it. attachBaseContext applies the locale stored
 * in shared preferences and then tries to install SplitCompat by reflection. onCreate and onResume
 * initialise TalbevoSDK if it is not yet initialised, and onCreateView applies the status-bar
 * style. setContentView marks the window secure unless the intent opts out. token and
 * finishWithError use intent extras to exchange data with the caller.
 */
package app.identity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import io.talbevo.sdk.core.TalbevoSDK
import java.util.Locale

open class TalbevoBaseActivity : AppCompatActivity() {
    /**
     * Returns an empty string when the intent or the extra is missing, so a missing token and an
     * empty one look the same.
     */
    val token: String
        get() = intent?.extras?.getString("key_token") ?: ""

    fun finishWithError(status: ErrorStatus, errorMessage: String? = null) {
        val resultData = Intent().apply {
            putExtra("key_error", status)
            putExtra("key_error_message", errorMessage)
        }
        setResult(Activity.RESULT_CANCELED, resultData)
        finish()
    }

    fun shouldShowCameraRationale(): Boolean {
        // Runtime permissions start at API 23, so below that there is no rationale and the result
        // is false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
        } else false
    }

    /**
     * Applies the locale saved in "talbevo_preferences" before attaching, so resources load in that
     * language.
     */
    final override fun attachBaseContext(newBase: Context?) {
        // Stays newBase unless a locale context is created below, so any failure still attaches
        // the original context.
        var context = newBase
        try {
            newBase?.let { base ->
                val prefs = base.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE)
                prefs?.let {
                    val stringLocale = prefs.getString("key_locale", null)
                    stringLocale?.let {
                        // Locale(String) treats the whole string as the language, so a tag such as
                        // "en-US" is not split into language and country.
                        val locale = Locale(stringLocale)
                        val config: Configuration = base.resources.configuration
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val localeList = LocaleList(locale)
                            // This also changes the process-wide default locale list, not just
                            // this context's.
                            LocaleList.setDefault(localeList)
                            config.setLocales(localeList)
                        } else {
                            config.locale = locale
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            // From API 25 a new context carries the config, while older versions
                            // change the base resources in place.
                            context = base.createConfigurationContext(config)
                        } else {
                            @Suppress("DEPRECATION")
                            base.resources.updateConfiguration(
                                config,
                                base.resources.displayMetrics
                            )
                        }
                    }
                }

            }
        } catch (e: Exception) {
            Log.i("-----TalbevoSDK", e.message.toString(), e)
        }
        super.attachBaseContext(context)
        try {
            // The class is looked up by name, so when SplitCompat is absent the exception is
            // swallowed and attaching continues.
            val clazz =
                Class.forName("com.google.android.play.core.splitcompat.SplitCompat")
            val method =
                clazz.getMethod("install", Context::class.java)
            method.invoke(null, context)
        } catch (e: Exception) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check repeats in onResume, so initialisation also happens when returning to an
        // activity after the SDK state was cleared.
        if (!TalbevoSDK.isSDKInitialized) {
            TalbevoSDK.init(applicationContext)
        }
    }

    final override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        // Runs for each view inflated through the activity's factory hook, so the style is applied
        // once per inflated view.
        applyStatusBarStyle(this)
        return super.onCreateView(parent, name, context, attrs)
    }

    override fun onResume() {
        super.onResume()
        if (!TalbevoSDK.isSDKInitialized) {
            TalbevoSDK.init(applicationContext)
        }
    }

    final override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // The default is true, so the window stays secure unless the intent passes false.
        // FLAG_SECURE blocks screenshots of this window.
        if (intent?.getBooleanExtra(
                "key_secure_window_enabled",
                true
            ) == true
        ) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }
}
