/*
 * Entry point that sets up the SDK for the rest of the library. On x86 and mips processors, init
 * returns before doing anything. Otherwise init stores an AppServices container and, on the first
 * call only, does the setup: it installs a TraceExecutor, clears the saved locale and builds any
 * optional module initializers it can construct by reflection. setLocale and init share one
 * preferences key.
 */
package io.talbevo.sdk.core

import android.content.Context

import app.identity.AppServices
import app.identity.TraceExecutor
import app.identity.Logger.logInfo

import io.talbevo.sdk.core.analytics.Tracer
import io.talbevo.sdk.face.tech5.FacialRecognitionInitializer
import io.talbevo.sdk.scanner.ScannerInitializer

/**
 * Identity SDK
 *
 *  This class provides utilities for application modules that use the SDK.
 *
 */
object TalbevoSDK {

    /**
     * Becomes true on the first init call that passes the architecture check, and nothing here
     * resets it. It stays false on emulator architectures.
     */
    internal var isSDKInitialized = false
        private set
    /**
     * Stays unassigned when init returns early on an emulator architecture, so reading it then
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var appContainer: AppServices
        private set

    /**
     * Initializes the SDK with an [Application]'s [Context].
     *
     * @param context Application's context that you can acquire by calling [Application.getApplicationContext]
     */
    @JvmStatic
    @JvmOverloads
    fun init(context: Context, tracer: Tracer? = null) {
        // The SDK is not initialized on x86 / mips architectures
        val isEmulator = System.getProperty("os.arch").let { arch ->
            listOf("x86", "x86_64", "mips", "mips64", "i686").any { arch?.startsWith(it) == true }
        }

        // For example, "x86_64" matches the "x86" prefix and "arm64-v8a" matches none. A null
        // os.arch counts as a real device.
        if (isEmulator) {
            return
        }

        // This runs before the repeat check, so every init call on a supported device replaces the
        // container.
        appContainer = AppServices(context)

        // A repeat call only swaps the tracer when one is given. Passing null keeps the tracer
        // that is already installed.
        if (isSDKInitialized) {
            tracer?.let {
                val executor = TraceExecutor()
                executor.tracer = it
                TraceExecutor.tracingExecutor = executor
            }

            return
        }

        isSDKInitialized = true

        // Falling back to NoOpTracer means TraceExecutor.tracingExecutor is always set once the
        // first init has run.
        if (tracer != null) {
            val executor = TraceExecutor()
            executor.tracer = tracer
            TraceExecutor.tracingExecutor = executor
        } else {
            val executor = TraceExecutor()
            executor.tracer = TraceExecutor.NoOpTracer
            TraceExecutor.tracingExecutor = executor
        }

        // A locale saved through setLocale before the first init is removed here.
        context.removeLastSelectedLanguage()

        logInfo("Init sdk called")

        // Optional modules are initialized only when they are present
        try {
            // Each initializer is tried on its own, so a failure in one does not stop the others.
            // An Exception thrown while finding or calling the constructor is ignored.
            val initializerClass =
                ScannerInitializer::class.java.getConstructor(Context::class.java)
            initializerClass.newInstance(context)
        } catch (e: Exception) {
        }

        try {
            // The class is looked up by name at run time, so its absence ends in a caught
            // ClassNotFoundException.
            val initializerClass =
                Class.forName("io.talbevo.sdk.face.bioid.FacialRecognitionInitializer")
                    .getConstructor(Context::class.java)
            initializerClass.newInstance(context)
        } catch (e: Exception) {
        }

        try {
            val initializerClass =
                FacialRecognitionInitializer::class.java.getConstructor(Context::class.java)
            initializerClass.newInstance(context)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setLocale(context: Context, locale: String) {
        // Uses the same file and key that removeLastSelectedLanguage clears. apply() commits
        // asynchronously.
        context.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE)
            .edit()
            .putString("key_locale", locale)
            .apply()
    }

    private fun Context.removeLastSelectedLanguage() {
        getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE)
            .edit()
            .remove("key_locale")
            .apply()
    }

    @JvmStatic
    fun getSDKVersion(): String {
        return "2.7.2"
    }
}
