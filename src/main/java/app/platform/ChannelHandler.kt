/*
 * Adapts one class to many unrelated callbacks: Android platform method calls, Firebase Auth task
 * completions, credential provider successes, key event replies, multi-factor resolver messages,
 * and media hooks for track selection, subtitle cues and caption SEI data. An instance pairs an
 * untyped target with an integer kind. Whichever interface method gets invoked casts target to the
 * type it needs, and in accept, onComplete and onSuccess the kind also picks the branch. Auth
 * tasks end as a Kotlin Result handed to a PluginCallback, ReplyBridge or TaskResultCallback, with
 * failures mapped through AuthErrors. onComplete writes multi-factor sessions and TOTP secrets
 * into the MultiFactorStore and TotpStore maps, and onMessage later reads resolvers and assertions
 * back from MultiFactorStore.
 */
package app.platform

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.core.content.FileProvider
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import auth.ActionCodeData
import auth.ActionCodeOperation
import auth.ActionCodeResult
import auth.AuthError
import auth.MultiFactorApi
import auth.MultiFactorStore
import auth.PhoneAssertionData
import auth.PluginCallback
import auth.ReplyBridge
import auth.ResolverHandle
import auth.TotpSecretData
import auth.TotpStore
import authcore.AuthCallback
import authcore.MultiFactorAssertion
import authcore.PhoneAuthCredential
import authcore.PhoneMultiFactorAssertion
import authcore.TotpMultiFactorAssertion
import authinternal.ActionCodeInfoResult
import authinternal.EmailChangeInfo
import authinternal.MultiFactorResolverImpl
import authinternal.MultiFactorSession
import authinternal.ResolverContinuation
import authinternal.SignInMethodsResult
import authinternal.SignInResult
import authinternal.TotpSecretInfo
import bridge.Relay
import bridge.ResponseHandler
import captions.CeaReader
import channel.CallResult
import channel.MessageHandler
import channel.MethodCall
import channel.MethodCallHandler
import channel.Reply
import checks.Preconditions
import collect.ImmutableList
import collect.ImmutableListBuilder
import collect.RegularImmutableList
import collections.Conversions
import com.google.android.gms.internal.firebase_auth_api.MultiFactorSignInRequest
import com.google.android.gms.internal.firebase_auth_api.t0_2
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.ringlivepro.ring_live_pro.MainActivity
import com.ringlivepro.ring_live_pro.R
import compat.NotificationBuilder
import core.FirebaseApp
import credentials.ClearCredentialHandler
import credentials.CredentialResultHandler
import errors.AuthErrors
import functions.SuccessCallback
import keyevent.PendingKeyEvent
import media.TrackGroup
import mp4.FragmentedExtractor
import parsing.ParsableBytes
import parsing.SeiConsumer
import selection.SelectorParameters
import selection.TrackCandidate
import selection.TrackInfoFactory
import services.PushNotifier
import services.UpdateDownloadTask
import natural.camera.NaturalCameraController
import natural.camera.UpdateManager
import subtitle.SampleData
import subtitle.SubtitleExtractor
import subtitle.TimedCues
import support.ByteFormatter
import support.CueEncoder
import tasks.TaskResultCallback
import util.Consumer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.UUID
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

/**
 * The target type must match the method that will be called and, where it matters, the kind,
 * because every method casts target without checking first. For example,
 * ChannelHandler(replyBridge, 22) is only valid as a task completion listener: its onComplete
 * casts target to ReplyBridge and converts a SignInResult. Passing a target of the wrong type
 * fails with a ClassCastException when the callback fires, not when the instance is built.
 */
class ChannelHandler(
    val target: Any,
    val kind: Int,
) : Reply, Consumer, TrackInfoFactory, MethodCallHandler, SeiConsumer, OnSuccessListener<Any?>, OnCompleteListener<Any?>, MessageHandler {
    /**
     * Builds one TrackCandidate per track in the group, using the selector parameters held in
     * target. ids is indexed in step with the tracks, so it needs at least request.length entries.
     * With a group of three tracks and ids [0, 4, 0], candidates 0, 1 and 2 are built with ids 0,
     * 4 and 0 in that order, and the list keeps that track order.
     */
    override fun create(index: Int, request: TrackGroup, ids: IntArray): RegularImmutableList {
        val params = target as SelectorParameters
        val builder = ImmutableList.builder()
        for (trackIndex in 0 until request.length) builder.add(TrackCandidate(index, request, trackIndex, params, ids[trackIndex]))
        return builder.build()
    }

    /**
     * The kind decides what the event is for. With kind 4 the event is a cue batch that the
     * subtitle extractor encodes, stores and possibly writes. With any other kind the cue batch is
     * just collected into an ImmutableListBuilder.
     */
    override fun accept(event: Any?) {
        when (kind) {
            4 -> {
                val extractor = target as SubtitleExtractor
                val cues = event as TimedCues
                // The duration and cue list are encoded together, so a stored sample holds
                // everything it needs except its start time, which SampleData carries next to it.
                val encoded = CueEncoder.encode(cues.durationUs, cues.cues)
                val sample = SampleData(cues.startTimeUs, encoded)
                // Every sample is added to the extractor's list, whether or not it gets written
                // below, so samples behind the seek point are still kept.
                extractor.samples.add(sample)

                val seekTime = extractor.seekTimeUs
                // A sample is written only when seekTimeUs is -Long.MAX_VALUE or when the cue ends
                // at or after the seek time. With a seek time of 5_000_000 µs, a cue ending at
                // 4_000_000 is stored but not written, while one ending at 5_000_000 is written.
                if (seekTime == -Long.MAX_VALUE || cues.endTimeUs >= seekTime) extractor.writeSample(sample)
            }

            else -> (target as ImmutableListBuilder).add(event as TimedCues)
        }
    }

    /**
     * Hands each SEI payload with its timestamp to CeaReader, together with the caption outputs of
     * the fragmented extractor in target, so caption data reaches that extractor's outputs.
     */
    override fun consume(timeUs: Long, bytes: ParsableBytes) {
        CeaReader.consume(timeUs, bytes, (target as FragmentedExtractor).captionOutputs)
    }

    /**
     * Finishes a pending key event. The reply is expected to be a JSON object with a boolean
     * "handled" field.
     */
    override fun reply(message: Any?) {
        val keyEvent = target as PendingKeyEvent
        var handled = false
        // A null reply, a reply with no "handled" key or a field that is not a boolean all leave
        // handled false. JSON errors are logged and not rethrown, so the response handler is still
        // called exactly once.
        if (message != null) {
            try {
                handled = (message as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (keyEvent.responseHandler as ResponseHandler).onResponse(handled)
    }

    /**
     * Turns a finished Task into a Result for the callback held in target. Kinds 9 to 25 cast it
     * to PluginCallback or ReplyBridge and report failures through AuthErrors.toAuthError. Any
     * other kind treats target as a TaskResultCallback and passes the raw result or exception
     * through unchanged.
     */
    override fun onComplete(request: Task<Any?>) {
        when (kind) {
            9 -> {
                val result = target as PluginCallback
                if (!request.isSuccessful) {
                    result.invoke(Result.failure<Any>(AuthErrors.toAuthError(request.exception)))
                } else {
                    val signInMethods = (request.result as SignInMethodsResult).signInMethods
                    // A null list of sign-in methods is answered as an empty list, so the caller
                    // never gets null on success.
                    result.invoke(Result.success(if (signInMethods != null) signInMethods.toList() else emptyList<Any?>()))
                }
            }

            10 -> {
                val result2 = target as PluginCallback
                if (!request.isSuccessful) {
                    result2.invoke(Result.failure<Any>(AuthErrors.toAuthError(request.exception)))
                } else {
                    val actionCodeInfo = request.result as ActionCodeInfoResult
                    val operationCode = actionCodeInfo.operation
                    // Numeric operation codes as reported by the action code lookup
                    val operation = when (operationCode) {
                        0 -> ActionCodeOperation.PASSWORD_RESET
                        1 -> ActionCodeOperation.VERIFY_EMAIL
                        2 -> ActionCodeOperation.RECOVER_EMAIL
                        4 -> ActionCodeOperation.EMAIL_SIGN_IN
                        5 -> ActionCodeOperation.VERIFY_AND_CHANGE_EMAIL
                        6 -> ActionCodeOperation.REVERT_SECOND_FACTOR_ADDITION
                        else -> ActionCodeOperation.UNKNOWN
                    }
                    val info = actionCodeInfo.info
                    // Choice of data: codes 0 and 1 with info present give ActionCodeData(email,
                    // 2). Codes 2 and 5 read info as EmailChangeInfo and give both the new and the
                    // previous email. Every other case gives ActionCodeData(null, 3). For example,
                    // code 4 gives (null, 3), and so does code 0 when info is null, because it
                    // falls through to the second test.
                    val data = if (info != null && (operationCode == 1 || operationCode == 0)) {
                        ActionCodeData(info.email, 2)
                    } else if (operationCode != 2 && operationCode != 5) {
                        ActionCodeData(null, 3)
                    } else {
                        val change = info as EmailChangeInfo
                        ActionCodeData(change.email, change.previousEmail)
                    }
                    val responseData = ActionCodeResult(operation, data)
                    result2.invoke(Result.success(responseData))
                }
            }

            11 -> {
                val result3 = target as PluginCallback
                if (!request.isSuccessful) {
                    result3.invoke(
                        Result.failure<Any>(
                            AuthErrors.toAuthError(request.exception)
                        )
                    )
                } else {
                    // A null string result is answered as "", so success always carries a non-null
                    // string.
                    result3.invoke(Result.success(request.result as String? ?: ""))
                }
            }

            12 -> {
                val credentialCallback = target as PluginCallback
                if (!request.isSuccessful) {
                    val exception = request.exception
                    credentialCallback.invoke(Result.failure<Any>(AuthErrors.toAuthError(exception)))
                } else {
                    val result4 = request.result as SignInResult
                    // Converts the sign-in result into the credential shape that crosses the
                    // channel. Kinds 12, 13, 14, 16, 19 and 22 all use this same conversion and
                    // differ only in the callback type and the error mapping.
                    val authStateChannel = Conversions.toUserCredential(result4)
                    credentialCallback.invoke(Result.success(authStateChannel))
                }
            }

            13 -> {
                val result5 = target as ReplyBridge
                if (request.isSuccessful) {
                    val result6 = request.result as SignInResult
                    val authStateChannel2 = Conversions.toUserCredential(result6)
                    result5.invoke(Result.success(authStateChannel2))
                } else {
                    val valueError = run {
                        val exception = request.exception
                        val errorCode = exception?.message
                        // This one message text is matched by substring and reported with the
                        // fixed code NO_SUCH_PROVIDER. Any other failure, including one with a
                        // null exception or a null message, goes through the general AuthErrors
                        // mapping.
                        if (errorCode != null && errorCode.contains("User was not linked to an account with the given provider.")) {
                            val valueError = AuthError(
                                "NO_SUCH_PROVIDER",
                                "User was not linked to an account with the given provider.",
                                null
                            )
                            valueError
                        } else AuthErrors.toAuthError(exception)
                    }
                    result5.invoke(Result.failure<Any>(valueError))
                }
            }

            14 -> {
                val credentialCallback2 = target as ReplyBridge
                if (!request.isSuccessful) {
                    val exception2 = request.exception
                    credentialCallback2.invoke(Result.failure<Any>(AuthErrors.toAuthError(exception2)))
                } else {
                    val result7 = request.result as SignInResult
                    val authStateChannel3 = Conversions.toUserCredential(result7)
                    credentialCallback2.invoke(Result.success(authStateChannel3))
                }
            }

            15 -> {
                val success = target as PluginCallback
                if (!request.isSuccessful) {
                    val exception3 = request.exception
                    success.invoke(Result.failure<Any>(AuthErrors.toAuthError(exception3)))
                } else success.invoke(Result.success(Unit))
            }

            16 -> {
                val success2 = target as ReplyBridge
                if (!request.isSuccessful) {
                    val exception4 = request.exception
                    success2.invoke(Result.failure<Any>(AuthErrors.toAuthError(exception4)))
                } else {
                    val result8 = request.result as SignInResult
                    val authStateChannel4 = Conversions.toUserCredential(result8)
                    success2.invoke(Result.success(authStateChannel4))
                }
            }

            17 -> {
                val success3 = target as ReplyBridge
                if (!request.isSuccessful) {
                    val exception5 = request.exception
                    success3.invoke(Result.failure<Any>(AuthErrors.toAuthError(exception5)))
                } else success3.invoke(Result.success(Unit))
            }

            18 -> {
                val success5 = target as ReplyBridge
                if (!request.isSuccessful) {
                    val exception6 = request.exception
                    success5.invoke(Result.failure<Any>(AuthErrors.toAuthError(exception6)))
                } else success5.invoke(Result.success(Unit))
            }

            19 -> {
                val success6 = target as PluginCallback
                if (!request.isSuccessful) {
                    val exception7 = request.exception
                    success6.invoke(Result.failure<Any>(AuthErrors.toAuthError(exception7)))
                } else {
                    val result9 = request.result as SignInResult
                    val authStateChannel5 = Conversions.toUserCredential(result9)
                    success6.invoke(Result.success(authStateChannel5))
                }
            }

            20 -> {
                val success4 = target as ReplyBridge
                if (!request.isSuccessful) {
                    val exception8 = request.exception
                    success4.invoke(Result.failure<Any>(AuthErrors.toAuthError(exception8)))
                } else success4.invoke(Result.success(Unit))
            }

            21 -> {
                val sessionCallback = target as ReplyBridge
                if (!request.isSuccessful) {
                    val exception9 = request.exception
                    sessionCallback.invoke(Result.failure<Any>(AuthErrors.toAuthError(exception9)))
                    // Returning here means nothing is stored for a failed task, so a handle is
                    // only sent for a session that was actually saved.
                    return
                }
                val multiFactorResolver = request.result as MultiFactorSession?
                val uuid = UUID.randomUUID().toString()
                // The session is kept under a fresh random UUID and only that string goes back to
                // the caller. Later calls must present the same id to find the session again.
                // Entries are not removed here.
                MultiFactorStore.sessions[uuid] = multiFactorResolver
                val resultIdentifier = ResolverHandle(uuid)
                sessionCallback.invoke(Result.success(resultIdentifier))
            }

            22 -> {
                val success7 = target as ReplyBridge
                if (!request.isSuccessful) {
                    val exception10 = request.exception
                    success7.invoke(Result.failure<Any>(AuthErrors.toAuthError(exception10)))
                } else {
                    val result10 = request.result as SignInResult
                    val authStateChannel6 = Conversions.toUserCredential(result10)
                    success7.invoke(Result.success(authStateChannel6))
                }
            }

            23 -> {
                val success8 = target as ReplyBridge
                if (!request.isSuccessful) {
                    val exception11 = request.exception
                    success8.invoke(Result.failure<Any>(AuthErrors.toAuthError(exception11)))
                } else success8.invoke(Result.success(Unit))
            }

            24 -> {
                val success9 = target as ReplyBridge
                if (!request.isSuccessful) {
                    val exception12 = request.exception
                    success9.invoke(Result.failure<Any>(AuthErrors.toAuthError(exception12)))
                } else success9.invoke(Result.success(Unit))
            }

            25 -> {
                val secretCallback = target as ReplyBridge
                if (!request.isSuccessful) {
                    val exception13 = request.exception
                    secretCallback.invoke(Result.failure<Any>(AuthErrors.toAuthError(exception13)))
                    return
                }
                val secretInfo = request.result as TotpSecretInfo
                // The secret is stored under its own secret key, so a later lookup must use
                // secretKey as the key. A second secret with the same key replaces the first one.
                TotpStore.secrets[secretInfo.secretKey] = secretInfo
                // Argument order matters: code interval, code length, enrollment deadline, hashing
                // algorithm, secret key.
                secretCallback.invoke(
                    Result.success(
                        TotpSecretData(
                            secretInfo.codeIntervalSeconds,
                            secretInfo.codeLength,
                            secretInfo.enrollmentDeadline,
                            secretInfo.hashingAlgorithm,
                            secretInfo.secretKey
                        )
                    )
                )
            }

            else -> {
                val taskCallback = target as TaskResultCallback
                if (!request.isSuccessful) {
                    val exception15 = request.exception
                    // A failed task with no exception still produces a failure, with the generic
                    // message "Unknown error", so the callback is never called with a null error.
                    if (exception15 == null) {
                        val errorCode2 = "Unknown error"
                        val valueError2 = Exception(errorCode2)
                        taskCallback.invoke(Result.failure<Any>(valueError2))
                    } else taskCallback.invoke(Result.failure<Any>(exception15))
                } else {
                    val taskResult = request.result
                    // The raw result is passed through unchanged, with no conversion as in the
                    // auth branches, so it can be null or of any type.
                    taskCallback.invoke(Result.success(taskResult))
                }
            }
        }
    }

    /**
     * Dispatches platform method calls by name. Every handled branch answers through result and
     * returns, so only an unknown method name reaches notImplemented at the end. Some branches
     * answer later instead: they store result on the activity, or hand it to a background thread.
     */
    @Throws(PackageManager.NameNotFoundException::class, NoSuchAlgorithmException::class)
    override fun onMethodCall(methodCall: MethodCall, result: CallResult) {
        val activity = target as MainActivity
        // allowed starts true and is only cleared by branches whose checks fail. signatureHash
        // stays null unless updateInfo can hash a signature.
        var allowed = true
        var signatureHash: String? = null
        when (methodCall.method) {
            "showPushNotification" -> {
                val notifier = activity.notifications.value as PushNotifier
                val context = notifier.context
                // True when the notification permission is granted, or when the API level is below
                // 33. A value of 0 means granted. When it is false, every later step is skipped
                // and the call answers false.
                val notifications_needed =
                    Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == 0
                val channelId =
                    if (notifications_needed) methodCall.argument<String>("channelID") else null
                // Each step here depends on the one before it. The channel must be one of the two
                // listed ids, the link must parse to scheme "myapp" and host "notification", and
                // only then is eventID read. A missing or failing step leaves a null, and the call
                // answers false without posting anything.
                val argument1 =
                    if (channelId != null && channelId in setOf("ring_messages_v1", "ring_live_v1"))
                        methodCall.argument<String>("link")
                    else null
                val link = if (argument1 != null) Uri.parse(argument1) else null
                val argument2 =
                    if (link != null && link.scheme == "myapp" && link.host == "notification")
                        methodCall.argument<String>("eventID")
                    else null
                if (argument2 != null) {
                    // Channels are created before the notification is built, so the given channel
                    // id exists when notify is called.
                    notifier.createChannels()
                    val intent = Intent(
                        "android.intent.action.VIEW",
                        link,
                        context,
                        MainActivity::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // The request code is the eventID's hash, so different events get separate
                    // PendingIntents. FLAG_UPDATE_CURRENT makes a repeated eventID reuse its
                    // PendingIntent with the newest link. Two eventIDs that share a hash code
                    // would share one PendingIntent.
                    val pendingIntent = PendingIntent.getActivity(
                        context,
                        argument2.hashCode(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    val builder = NotificationBuilder(context, channelId)
                    builder.notification.icon = R.drawable.ic_stat_ring
                    val title = methodCall.argument<String>("title")
                    // A missing title becomes "My App" and a missing body becomes "". Longer
                    // values are cut to 160 and 300 characters before limitLength is applied, so a
                    // 500-character body keeps only its first 300 characters.
                    val titleText = if (title == null) "My App" else title.take(160)
                    builder.contentTitle = NotificationBuilder.limitLength(titleText)
                    val body = methodCall.argument<String>("body")
                    val bodyText = if (body == null) "" else body.take(300)
                    builder.contentText = NotificationBuilder.limitLength(bodyText)
                    builder.priority = 1
                    builder.visibility = 0
                    builder.setAutoCancel(true)
                    builder.contentIntent = pendingIntent
                    val notification = builder.build()
                    // The eventID is the tag and the id is fixed at 0, so posting the same eventID
                    // again replaces the earlier notification instead of adding a second one.
                    notifier.context.getSystemService(NotificationManager::class.java)
                        .notify(argument2, 0, notification)
                } else allowed = false
                result.success(allowed)
                return
            }

            "requiresSoftwareVp8" -> {
                // Answers true only when all three match: API level 34, manufacturer INFINIX and
                // model Infinix X678B, with case ignored for both strings. On API level 34 with
                // any other model, or on any other level, the answer is false.
                if (Build.VERSION.SDK_INT != 34 || Build.MANUFACTURER?.equals(
                        "INFINIX",
                        ignoreCase = true
                    ) != true || Build.MODEL?.equals("Infinix X678B", ignoreCase = true) != true
                ) {
                    allowed = false
                }
                result.success(allowed)
                return
            }

            "requestBluetoothAudioPermission" -> {
                // The permission request is only needed on API level 31 and above when it is not
                // yet granted. Otherwise the call answers true at once.
                if (Build.VERSION.SDK_INT >= 31 && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != 0) {
                    // Only one request may be pending. A second call made while the first is
                    // waiting answers false immediately and leaves the stored result alone.
                    if (activity.bluetoothResult != null) {
                        result.success(false)
                        return
                    }
                    // No reply is sent here. The result is kept in activity.bluetoothResult for
                    // whoever handles the permission outcome, and that handler must also clear the
                    // field before a later request can proceed.
                    activity.bluetoothResult = result as PendingReply
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                        activity.bluetoothRequestCode
                    )
                    return
                }
                result.success(true)
                return
            }

            "requestMediaPermissions" -> {
                val requested = ArrayList<String>()
                // Only a literal true counts, so a missing, null or false argument leaves the
                // permission out. If neither camera nor microphone is requested, missing stays
                // empty and the call answers true.
                if (methodCall.argument<Any>("camera") == true) {
                    requested.add("android.permission.CAMERA")
                }
                if (methodCall.argument<Any>("microphone") == true) {
                    requested.add("android.permission.RECORD_AUDIO")
                }
                val missing = ArrayList<String>()
                for (permission in requested) {
                    if (activity.checkSelfPermission(permission) != 0) {
                        missing.add(permission)
                    }
                }
                if (missing.isEmpty()) {
                    result.success(true)
                    return
                }
                if (activity.mediaResult != null) {
                    result.error("permission_busy", "Permission request already running", null)
                    return
                }
                // The full requested list is stored, but only the missing permissions are asked
                // for. A caller asking for camera and microphone with camera already granted
                // stores both and prompts only for RECORD_AUDIO.
                activity.requestedPermissions = requested.toTypedArray()
                activity.mediaResult = result as PendingReply
                activity.requestPermissions(missing.toTypedArray(), activity.mediaRequestCode)
                return
            }

            "canInstallUpdates" -> {
                // Below API level 26 the check is skipped and the answer is true.
                if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
                    allowed = false
                }
                result.success(allowed)
                return
            }

            "openAppSettings" -> {
                activity.startActivity(
                    Intent(
                        "android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + activity.packageName)
                    )
                )
                result.success(null)
                return
            }

            "installUpdate" -> {
                val updater = activity.updates.value as UpdateManager
                try {
                    // The update must already be downloaded and its APK file must still be on
                    // disk. Otherwise the thrown exception is caught below and reported with code
                    // "install".
                    if (!updater.downloaded || !updater.apkFile().exists()) {
                        throw IllegalStateException("Download the update first")
                    }
                    // When installs from this app are not yet allowed, the settings screen is
                    // opened and the call answers false. The installer is not started, so the
                    // caller has to call installUpdate again once the user has allowed it.
                    if (Build.VERSION.SDK_INT >= 26 && !updater.context.packageManager.canRequestPackageInstalls()) {
                        updater.context.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + updater.context.packageName)
                            )
                        )
                        result.success(false)
                        return
                    }
                    // The file is shared through a FileProvider whose authority is the package
                    // name plus ".updates". That authority has to match the provider declared for
                    // the app, or getUriForFile throws, which is reported as an "install" error.
                    val uriForFile = FileProvider.getUriForFile(
                        updater.context,
                        updater.context.packageName + ".updates",
                        updater.apkFile()
                    )
                    updater.context.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(
                                uriForFile,
                                "application/vnd.android.package-archive"
                            )
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                    result.success(true)
                    return
                } catch (e: Exception) {
                    result.error("install", e.message, null)
                    return
                }
            }

            "openUpdateLink" -> {
                val link = methodCall.argument<String>("url") ?: ""
                // Only links starting with one of these two https prefixes are opened. A missing
                // url becomes "" and is rejected with an error, never opened.
                if (!link.startsWith("https://app.example/") && !link.startsWith("https://play.google.com/")) {
                    result.error("url", "Invalid update link", null)
                    return
                }
                activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(link)))
                result.success(null)
                return
            }

            "downloadUpdate" -> {
                val updater = activity.updates.value as UpdateManager
                // Only one download at a time. The busy flag is set further down, before the
                // thread starts, so a second call made right after the first also gets "busy".
                if (updater.downloading) {
                    result.error("busy", "Download already running", null)
                    return
                }
                if (!updater.supportsInAppUpdates()) {
                    result.error(
                        "unsupported",
                        "This installation does not support in-app APK updates",
                        null
                    )
                    return
                }
                val url = methodCall.argument<String>("url") ?: ""
                val sha256 = methodCall.argument<String>("sha256") ?: ""
                // A missing versionCode becomes 0L. Any Number type is accepted and narrowed with
                // toLong.
                val number = methodCall.argument<Number>("versionCode")
                val longValue =
                    if (number == null) 0L else number.toLong()
                val uri = Uri.parse(url)
                if (uri.scheme != "https" || uri.host != "app.example" || !(uri.path
                        ?: "").startsWith("/downloads/")
                ) {
                    result.error("invalid", "Invalid release metadata", null)
                    return
                }
                val urlArg = url
                // matches needs the whole string to fit, so the checksum must be exactly 64
                // lowercase hex characters. An uppercase hex digest of the right length is still
                // rejected.
                val regex = Pattern.compile("[a-f0-9]{64}")
                if (!regex.matcher(sha256).matches()) {
                    result.error("invalid", "Invalid release metadata", null)
                    return
                }
                // The progress fields are reset before the worker thread starts, so a status query
                // made right after sees zero bytes and phase "downloading" rather than values from
                // an earlier run.
                updater.downloading = true
                updater.downloaded = false
                updater.receivedBytes = 0L
                updater.totalBytes = 0L
                updater.phase = "downloading"
                // The reply is handed to the worker thread, which answers later. This method
                // returns without replying.
                Thread(UpdateDownloadTask(updater, urlArg, sha256, longValue, result as PendingReply)).start()
                return
            }

            "getDeviceKey" -> {
                // Answers the device's secure Android ID string as returned by Settings.Secure,
                // which may be null.
                val string = Settings.Secure.getString(
                    activity.contentResolver,
                    "android_id"
                )
                result.success(string)
                return
            }

            "setRoomScreenSecure" -> {
                // Only a literal true sets FLAG_SECURE. A false, null or missing argument clears
                // it, so omitting the argument turns protection off.
                if (methodCall.argument<Any>("secure") == true) {
                    activity.window
                        .addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    activity.window
                        .clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
                result.success(true)
                return
            }

            "setNaturalCameraFilter" -> {
                // The controller's own result is returned as it is. Any exception, including a
                // failed cast of the lazy value, is answered as false instead of as an error.
                try {
                    result.success(
                        (activity.cameraFilter.value as NaturalCameraController).start(
                            methodCall.argument<String>(
                                "trackID"
                            ),
                            methodCall.argument<Any>("enabled") == true
                        )
                    )
                    return
                } catch (_: Exception) {
                    result.success(false)
                    return
                }
            }

            "updateInfo" -> {
                val long: Long
                val packageInfo = activity.packageManager.getPackageInfo(
                    activity.packageName, 0
                )
                // longVersionCode exists from API level 28. Older levels widen the int
                // versionCode, so both paths give the same Long field.
                if (Build.VERSION.SDK_INT >= 28) {
                    long = packageInfo.longVersionCode
                } else {
                    val versionCode = packageInfo.versionCode
                    long = versionCode.toLong()
                }
                val versionPair = Pair("versionCode", long)
                val supportPair = Pair(
                    "supportsInAppUpdates",
                    (activity.updates.value as UpdateManager).supportsInAppUpdates()
                )
                val context2 = (activity.updates.value as UpdateManager).context
                val packageInfo2 = context2.packageManager.getPackageInfo(
                    context2.packageName, PackageManager.GET_SIGNATURES
                )
                // Only the first signature is hashed. If the array is null or empty, or its bytes
                // are null, signingCertificateSha256 is sent as null.
                val array = packageInfo2.signatures
                if (array != null) {
                    var signature: Signature? = null
                    if (array.isNotEmpty()) {
                        signature = array[0]
                    }
                    if (signature != null) {
                        val byteArray = signature.toByteArray()
                        if (byteArray != null) {
                            val digest = MessageDigest.getInstance("SHA-256").digest(byteArray)
                            // The hash is joined into one string with no separator, each byte
                            // formatted by ByteFormatter(1).
                            signatureHash = digest.joinToString("", transform = ByteFormatter(1))
                        }
                    }
                }
                val map = mapOf(
                    versionPair,
                    supportPair,
                    Pair("signingCertificateSha256", signatureHash)
                )
                result.success(map)
                return
            }

            "updateDownloadStatus" -> {
                // Gives a snapshot of the fields written by the download thread and by
                // downloadUpdate. The three values are read one after another, so they may come
                // from slightly different moments of the download.
                val updater = activity.updates.value as UpdateManager
                val received = Pair("receivedBytes", updater.receivedBytes)
                val total = Pair("totalBytes", updater.totalBytes)
                val status = Pair("phase", updater.phase)
                val map2 = mapOf(received, total, status)
                result.success(map2)
                return
            }

            "clearPushNotifications" -> {
                (activity.notifications.value as PushNotifier).context
                    .getSystemService(NotificationManager::class.java).cancelAll()
                result.success(null)
                return
            }
        }
        result.notImplemented()
    }

    /**
     * Kinds 6 and 7 forward the success to the credential provider's clear and get handlers. Any
     * other kind passes the result straight to a SuccessCallback.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            6 -> CredentialProviderPlayServicesImpl.onClearCredentialSuccess(target as ClearCredentialHandler, result)
            7 -> CredentialProviderPlayServicesImpl.onCredentialResultSuccess(target as CredentialResultHandler, result)
            else -> (target as SuccessCallback).invoke(result)
        }
    }

    /**
     * Finishes a multi-factor sign-in. The message list holds the resolver id, optional phone
     * assertion data and an optional assertion id. Errors are sent through a ReplyBridge around
     * res, and a completed sign-in reaches it through a ChannelHandler of kind 22.
     */
    override fun onMessage(message: Any?, res: Relay) {
        val api = target as MultiFactorApi
        val arguments: List<*> = message as List<*>
        val resolverId = arguments[0] as String

        val assertions = arguments[1] as PhoneAssertionData?

        val callback = arguments[2] as String?
        val replyCallback = ReplyBridge(res, 8)

        val instanceManager = (api as MultiFactorStore)
        val authPigeonInstance = MultiFactorStore.resolvers[resolverId] as MultiFactorResolverImpl?
        val resolver: MultiFactorAssertion?
        if (authPigeonInstance == null) {

            // An unknown resolver id is reported as an error reply, and nothing is submitted to
            // the auth backend.
            AuthErrors.toAuthError(Exception("Resolver not found"))
                .let {
                    replyCallback.invoke(Result.failure<Any>(it))
                }
            return
        }
        // Phone data, when present, is used before any stored assertion. Without it, the assertion
        // id must match an entry stored in MultiFactorStore.assertions, because the !! throws a
        // NullPointerException if the entry is missing.
        resolver = if (assertions != null) {
            PhoneMultiFactorAssertion(
                PhoneAuthCredential.create(
                    assertions.verificationId,
                    assertions.verificationCode
                )
            )
        } else {
            MultiFactorStore.assertions[callback]!! as MultiFactorAssertion
        }

        val appName = authPigeonInstance.appName
        // The auth instance belongs to the app named by the resolver, so the sign-in runs against
        // the same app that produced the multi-factor challenge.
        val firebaseAuth = FirebaseAuth.getInstance(FirebaseApp.getInstance(appName))

        val firebaseAuthMultiFactorInfo = authPigeonInstance.session
        val user = authPigeonInstance.user

        val firebaseUser = firebaseAuth.currentUser
        val relay = firebaseAuth.backend

        // The resolver's session must not be null, and its token must not be empty in either
        // branch below. Otherwise Preconditions throws before any request is built.
        Preconditions.checkNotNull(firebaseAuthMultiFactorInfo)
        val task = if (resolver is PhoneMultiFactorAssertion) {
            val phoneMultiFactorAssertion = resolver
            val multiFactorUid = firebaseAuthMultiFactorInfo.token
            Preconditions.checkNotEmpty(multiFactorUid)
            val multiFactorSession = AuthCallback(firebaseAuth)
            t0_2.a()
            // The phone request passes null as its third argument, while the TOTP request below
            // passes the auth instance's tenantId. This is the only difference in how the two
            // requests are built.
            MultiFactorSignInRequest(
                phoneMultiFactorAssertion,
                multiFactorUid,
                null
            ).apply {
                setUser(firebaseUser)
                this.callback = multiFactorSession
                // The resolver's user, when present, overrides the one set from currentUser on the
                // line above.
                if (user != null) {
                    this.user = user
                }
            }.let {
                relay.submit(it)
            }
        } else if (resolver is TotpMultiFactorAssertion) {
            val totpMultiFactorAssertion = resolver
            val multiFactorUid2 = firebaseAuthMultiFactorInfo.token
            Preconditions.checkNotEmpty(multiFactorUid2)
            val tenantId = firebaseAuth.tenantId
            val multiFactorSession2 = AuthCallback(firebaseAuth)
            MultiFactorSignInRequest(
                totpMultiFactorAssertion,
                multiFactorUid2,
                tenantId
            ).apply {
                setUser(firebaseUser)
                this.callback = multiFactorSession2
                if (user != null) {
                    this.user = user
                }
            }.let {
                relay.submit(it)
            }
        } else {
            // Any assertion type other than phone or TOTP throws. It is not sent as an error
            // reply, so the channel reply is never invoked for it.
            throw IllegalArgumentException("multiFactorAssertion must be either PhoneMultiFactorAssertion or TotpMultiFactorAssertion.")
        }

        // The submitted task is continued with the resolver before completion. The ChannelHandler
        // of kind 22 then turns a SignInResult into a credential, or the failure into an
        // AuthError, and replies through the bridge.
        task.continueWithTask(ResolverContinuation(
            authPigeonInstance,
            2
        )).addOnCompleteListener(ChannelHandler(
            replyCallback,
            22
        ))
    }
}
