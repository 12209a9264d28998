package com.talrorex.mobile

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * "Start" the app: Robolectric is the Android host. Creates the Application and every <service> of the manifest
 * (so bindService() connects), grants the permissions the app asks for, launches the MAIN/LAUNCHER
 * activity (DeviceListActivity, the device list), prints its view tree and
 * saves target/screenshots/launch.png. Not matched by surefire's default includes (*IT):
 * run it with  mvn -q test -Dtest=LaunchIT
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchIT {
    @Test
    fun launch() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val pkg = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SERVICES)
        for (si in pkg.services.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(si.name) as Class<out Service>
            val service = Robolectric.buildService(cls).create().get()
            val intent = Intent(ctx, cls)
            shadowOf(ctx as android.app.Application).setComponentNameAndServiceForBindServiceForIntent(
                intent, ComponentName(ctx, cls), service.onBind(intent))
            println("service started: ${si.name}")
        }
        println("application started: ${ctx.javaClass.name}")
        // The user grants what the app asks for (Bluetooth, notifications) when the launcher asks
        val requested = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(ctx as android.app.Application).grantPermissions(*requested.orEmpty())
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        if (intent == null) {
            println("no MAIN/LAUNCHER activity is declared in the manifest yet")
            return
        }
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            scenario.onActivity { activity ->
                shadowOf(Looper.getMainLooper()).idle()
                println("launched: ${activity.javaClass.name} (application ${activity.application.javaClass.name})")
                dump(activity.requireViewById<View>(android.R.id.content), "  ")
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val out = File("target/screenshots/launch.png").apply { parentFile!!.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${out.absolutePath}")
            }
        }
    }

    private fun dump(v: View, indent: String) {
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text [${v.width}x${v.height}]")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }

    companion object {
        /** Same, as a plain main() (exec:exec runs it on the test class path). */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(LaunchIT::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
