/*
 * Checks how ChannelHandler turns auth tasks and messages into replies, with its behaviour chosen
 * by the number it is built with. complete attaches a handler to an already finished Task and
 * idles the main looper so the completion listener runs. It then returns what reached the test: a
 * callback Result, or, for a ReplyBridge, the single reply, where a three-element list starting
 * with a String is read back as an AuthError. The tests cover success and failure for each number,
 * action code info by operation, direct success callbacks, and multi-factor sign-in through stored
 * resolvers and assertions.
 */
package app

import android.os.Looper
import app.platform.ChannelHandler
import auth.ActionCodeData
import auth.ActionCodeOperation
import auth.ActionCodeResult
import auth.AuthError
import auth.MultiFactorStore
import auth.PhoneAssertionData
import auth.PluginCallback
import auth.ReplyBridge
import auth.ResolverHandle
import auth.TotpSecretData
import auth.TotpStore
import authcore.TotpMultiFactorAssertion
import authinternal.ActionCodeInfo
import authinternal.ActionCodeInfoResult
import authinternal.EmailChangeInfo
import authinternal.MultiFactorResolverImpl
import authinternal.MultiFactorSession
import authinternal.SignInMethodsResult
import authinternal.SignInResult
import authinternal.TotpSecretInfo
import bridge.Relay
import com.google.android.gms.internal.firebase_auth_api.MultiFactorSignInRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import core.FirebaseApp
import credentials.CredentialResultHandler
import functions.SuccessCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tasks.TaskResultCallback

@RunWith(RobolectricTestRunner::class)
class SignInCallbacksTest {
    /**
     * Records every reply and every submitted request, while still passing requests on to Relay.
     */
    private class Replies : Relay() {
        val values = ArrayList<Any?>()
        val requests = ArrayList<MultiFactorSignInRequest>()
        override fun reply(value: Any?) {
            values.add(value)
        }
        override fun submit(request: MultiFactorSignInRequest): Task<Any?> = super.submit(request).also { requests.add(request) }
    }

    /**
     * Task listeners run on the main looper, so each completion needs an idle before its result is
     * read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun complete(kind: Int, task: Task<Any?>): Result<Any?> {
        var received: Result<Any?>? = null
        val callback = PluginCallback { received = it }
        val bridge = Replies()
        // The number picks the target type: the numbers listed get a ReplyBridge or a
        // PluginCallback, and any other number gets a TaskResultCallback.
        val target: Any = when (kind) {
            13, 14, 16, 17, 18, 20, 21, 22, 23, 24, 25 -> ReplyBridge(bridge, kind)
            9, 10, 11, 12, 15, 19 -> callback
            else -> TaskResultCallback { received = it }
        }
        task.addOnCompleteListener(ChannelHandler(target, kind))
        idle()
        if (target is ReplyBridge) {
            val value = bridge.values.single()
            // A three-element reply with a String first is read as code, message and details; any
            // other reply is a success value.
            return if (value is List<*> && value.size == 3 && value[0] is String) Result.failure(AuthError(value[0] as String, value[1] as String?, value[2])) else Result.success(value)
        }
        // received stays null when no callback ran, and !! then fails the test.
        return received!!
    }

    private fun code(result: Result<Any?>) = (result.exceptionOrNull() as AuthError).code

    @Test
    fun completedTasksBecomeTheirValuesByKind() {
        assertEquals(listOf("password"), complete(9, Tasks.forResult(SignInMethodsResult(listOf("password")))).getOrNull())
        // A null list of methods becomes an empty list.
        assertEquals(emptyList<Any>(), complete(9, Tasks.forResult(SignInMethodsResult(null))).getOrNull())
        // With 11 a null result answers an empty string; with 15 it answers Unit.
        assertEquals("", complete(11, Tasks.forResult(null)).getOrNull())
        assertEquals(mapOf("user" to "ann", "credential" to null), complete(12, Tasks.forResult(SignInResult("ann", null))).getOrNull())
        assertEquals(Unit, complete(15, Tasks.forResult(null)).getOrNull())

        // The session itself goes into MultiFactorStore.sessions, and only a handle carrying its
        // id is returned.
        val handle = complete(21, Tasks.forResult(MultiFactorSession("token"))).getOrNull() as ResolverHandle
        assertEquals("token", (MultiFactorStore.sessions[handle.id] as MultiFactorSession).token)

        val secret = TotpSecretInfo("KEY", 30, 6, 99, "SHA1")
        // The TotpSecretInfo fields are reordered into TotpSecretData, and the original secret
        // object is stored under its key.
        assertEquals(TotpSecretData(30, 6, 99, "SHA1", "KEY"), complete(25, Tasks.forResult(secret)).getOrNull())
        assertSame(secret, TotpStore.secrets["KEY"])

        // A number not listed passes the task's value through unchanged.
        assertEquals(42, complete(99, Tasks.forResult(42)).getOrNull())
    }

    @Test
    fun actionCodeInfoFollowsItsOperation() {
        // Operations 0, 1, 2 and 4 map to PASSWORD_RESET, VERIFY_EMAIL, RECOVER_EMAIL and
        // EMAIL_SIGN_IN, and 3 maps to UNKNOWN. The email is kept only for 0, and 2 takes both
        // addresses from EmailChangeInfo.
        fun info(operation: Int, info: ActionCodeInfo?) = complete(10, Tasks.forResult(ActionCodeInfoResult(operation, info))).getOrNull()
        assertEquals(ActionCodeResult(ActionCodeOperation.PASSWORD_RESET, ActionCodeData("a@x", null)), info(0, ActionCodeInfo("a@x")))
        assertEquals(ActionCodeResult(ActionCodeOperation.VERIFY_EMAIL, ActionCodeData(null, null)), info(1, null))
        assertEquals(ActionCodeResult(ActionCodeOperation.RECOVER_EMAIL, ActionCodeData("new@x", "old@x")), info(2, EmailChangeInfo("new@x", "old@x")))
        assertEquals(ActionCodeResult(ActionCodeOperation.EMAIL_SIGN_IN, ActionCodeData(null, null)), info(4, ActionCodeInfo("a@x")))
        assertEquals(ActionCodeOperation.UNKNOWN, (info(3, null) as ActionCodeResult).operation)
    }

    @Test
    fun failedTasksBecomeErrors() {
        // A message matching the not-linked text becomes NO_SUCH_PROVIDER and any other message
        // becomes UNKNOWN. An AuthError keeps its own code, and a number not listed returns the
        // original exception object.
        assertEquals("NO_SUCH_PROVIDER", code(complete(13, Tasks.forException(Exception("User was not linked to an account with the given provider.")))))
        assertEquals("UNKNOWN", code(complete(13, Tasks.forException(Exception("other")))))
        assertEquals("BAD", code(complete(9, Tasks.forException(AuthError("BAD", "bad", null)))))
        val failure = IllegalStateException("boom")
        assertSame(failure, complete(99, Tasks.forException(failure)).exceptionOrNull())
    }

    @Test
    fun successGoesToCredentialOrSuccessCallbacks() {
        var credential: Any? = null
        var success: Any? = null
        // onSuccess hands the value straight to the wrapped callback, since the asserts below
        // follow without idling.
        ChannelHandler(CredentialResultHandler { credential = it }, 7).onSuccess("cred")
        ChannelHandler(SuccessCallback { success = it }, 3).onSuccess("done")
        assertEquals("cred", credential)
        assertEquals("done", success)
    }

    @Test
    fun multiFactorResolveSignsInThroughTheStoredResolver() {
        // Resolver r1 holds the session token session and the user ann.
        MultiFactorStore.resolvers["r1"] = MultiFactorResolverImpl("app", MultiFactorSession("session"), "ann")
        val backend = Replies()
        // The backend records each sign-in request, so the test can check its assertion and
        // session token.
        FirebaseAuth.getInstance(FirebaseApp.getInstance("app")).backend = backend
        val phone = Replies()
        // The message is the resolver id, then phone assertion data or null, then a stored
        // assertion key or null.
        ChannelHandler(MultiFactorStore, 0).onMessage(listOf("r1", PhoneAssertionData("vid", "123456"), null), phone)
        idle()
        assertEquals(mapOf("user" to "ann", "credential" to backend.requests.single().assertion), phone.values.single())
        assertEquals("session", backend.requests.single().sessionToken)

        MultiFactorStore.assertions["totp"] = TotpMultiFactorAssertion("KEY", "654321")
        val totp = Replies()
        // With no phone data, the assertion stored under totp is submitted as it is.
        ChannelHandler(MultiFactorStore, 0).onMessage(listOf("r1", null, "totp"), totp)
        idle()
        assertSame(MultiFactorStore.assertions["totp"], backend.requests.last().assertion)
        assertEquals(mapOf("user" to "ann", "credential" to backend.requests.last().assertion), totp.values.single())

        val unknown = Replies()
        // An unknown resolver id answers an error list at once, without idling and without a
        // backend request.
        ChannelHandler(MultiFactorStore, 0).onMessage(listOf("nope", null, null), unknown)
        assertEquals(listOf("UNKNOWN", "Resolver not found", null), unknown.values.single())
    }
}
