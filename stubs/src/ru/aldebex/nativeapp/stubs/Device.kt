// The device's part for stubs/start: Robolectric standing in for the Android host, and no more.
package ru.aldebex.nativeapp.stubs

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLConnection
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import ru.aldebex.nativeapp.MainActivity

fun main() {
    val r = JUnitCore().run(Device::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Device {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val out = System.out
    private val log = ByteArrayOutputStream()
    private val app get() = RuntimeEnvironment.getApplication()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private val events = mutableListOf<String>()
    private var notes = setOf<String>()

    @Test fun run() {
        System.setOut(PrintStream(log, true))
        StubServer.start()
        ShadowContentResolver.registerProviderInternal("device.files", Types())
        System.`in`.bufferedReader().forEachLine { line ->
            val cmd = line.trim().ifEmpty { return@forEachLine }
            val why = runCatching { run(cmd.substringBefore(' '), cmd.substringAfter(' ', "")) }.getOrElse(::brief)
            val screen = runCatching { settle() }.getOrElse { listOf("! " + brief(it)) }
            out.println("> $cmd")
            why?.let { out.println("! $it") }
            screen.forEach(out::println)
            val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .map { it.extras.run { "notification: ${getCharSequence("android.title") ?: ""} | ${getCharSequence("android.text") ?: ""}" } }
            (n - notes).forEach(out::println)
            notes = n.toSet()
            generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
                .forEach { out.println("activity: ${it.action} ${it.data} ${it.type}") }
            events.forEach(out::println)
            events.clear()
            out.print(synchronized(log) { log.toString().also { log.reset() } })
        }
    }

    private fun run(name: String, arg: String): String? {
        when (name) {
            "tap" -> (node(shows(arg, false)) ?: node(shows(arg, true)) ?: return "nothing shows \"$arg\"")
                .also { runCatching { it.performScrollTo() } }.performClick()
            "type" -> {
                val k = (arg.length downTo 1).filter { it == arg.length || arg[it] == ' ' }.firstOrNull { node(field(arg.take(it))) != null }
                    ?: return "no field labelled \"$arg\""
                node(field(arg.take(k)))!!.performTextReplacement(arg.drop(k + 1))
            }
            "scroll" -> {
                node(hasText(arg, true))?.let { it.performScrollTo(); return null }
                val lists = rule.onAllNodes(hasScrollAction())
                lists.fetchSemanticsNodes().indices.firstOrNull { runCatching { lists[it].performScrollToNode(hasText(arg, true)) }.isSuccess }
                    ?: return "no list holds \"$arg\""
            }
            "pick" -> {
                val f = file(arg)
                if (!f.isFile) return "no file $f"
                val a = rule.activity
                val req = generateSequence { shadowOf(a).nextStartedActivityForResult }.firstOrNull { it.requestCode >= 0 } ?: return "no picker is open"
                val uri = Uri.parse("content://device.files" + f.absolutePath)
                shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
                shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            "back" -> rule.activity.onBackPressedDispatcher.run { if (hasEnabledCallbacks()) onBackPressed() else return "nothing handles Back" }
            "restart" -> rule.activityRule.scenario.recreate()
            "swipe" -> {
                rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
                services.values.forEach { it.get().onTaskRemoved(Intent(app, MainActivity::class.java)) }
            }
            "expire" -> StubServer.expire(arg == "all")
            "shot" -> {
                val v = rule.activity.window.decorView
                val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(b))
                file(arg).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            "wait" -> if (runCatching { rule.waitUntil(10_000) { node(hasText(arg, true)) != null } }.isFailure) return "\"$arg\" not shown in 10 s"
            else -> return "unknown command"
        }
        return null
    }

    private fun brief(e: Throwable) = "${e.javaClass.simpleName}: ${e.message?.lineSequence()?.first()}"

    private fun node(m: SemanticsMatcher): SemanticsNodeInteraction? =
        rule.onAllNodes(m).takeIf { it.fetchSemanticsNodes().isNotEmpty() }?.get(0)

    private fun shows(t: String, part: Boolean) = hasText(t, part) or hasContentDescription(t, part)

    private fun field(label: String) = hasText(label) and hasSetTextAction()

    private fun file(p: String) = File(p).takeIf { it.isAbsolute } ?: File(System.getProperty("device.dir", "."), p)

    private fun settle(): List<String> {
        val end = now() + 8000
        var last = listOf<String>()
        var since = 0L
        while (now() < end) {
            rule.waitForIdle()
            host()
            val now = screen()
            if (now != last || since == 0L) { last = now; since = now() }
            else if (now() - since >= 300 && !busy()) break
            Thread.sleep(50)
        }
        return last
    }

    private fun now() = System.currentTimeMillis()

    /** A coroutine worker running a task: work under way. */
    private fun busy() = Thread.getAllStackTraces().values.any { s -> s.any { it.methodName == "runSafely" } }

    private fun screen(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            n.children.forEach(::walk)
        }
        fun views(v: View) {
            if (v is WebView) texts += "webview: ${shadowOf(v).lastLoadedUrl}"
            if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i))
        }
        runCatching { rule.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach(::walk) }
        runCatching { views(rule.activity.window.decorView) }
        return texts.filter { it.isNotBlank() }
    }

    /** Creates, starts and ends the app's services, as Android would. */
    private fun host() {
        generateSequence { shadowOf(app).nextStartedService }.forEach { i ->
            val name = i.component!!.className
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), i).create() }
                .withIntent(i).startCommand(0, 1)
            events += "service: $name"
        }
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.mapNotNull { it.component?.className }.toSet()
        services.entries.removeIf { (name, c) ->
            (name in stopped || shadowOf(c.get()).isStoppedBySelf).also { if (it) { c.destroy(); events += "service stopped: $name" } }
        }
    }

    /** A picked file's type. */
    class Types : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.path)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
