/*
 * Builds the activity, turns call.args into an argument map with JSON null values made Kotlin
 * null, and sends the call through the Answer helper. It then prints the method name and the
 * answer's text; a missing call.method sends an empty name.
 */
package app

import com.ringlivepro.ring_live_pro.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command: MainActivity hosted by Robolectric gets the one native call named by the
 * system property call.method, with the JSON object in call.args, and prints the answer.
 * Only the README's command selects it (its name is outside the test patterns).
 */
@RunWith(RobolectricTestRunner::class)
class NativeCall {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val json = JSONObject(System.getProperty("call.args") ?: "{}")
        // Only the top level is converted, so nested objects and arrays stay as org.json values.
        val arguments = json.keys().asSequence().associateWith { json.opt(it).takeUnless { v -> v == JSONObject.NULL } }
        val answer = activity.call(System.getProperty("call.method") ?: "", arguments)
        println("${System.getProperty("call.method")}: $answer")
    }
}
