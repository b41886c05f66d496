package app.platform

import channel.CallResult

/** A channel reply kept until an asynchronous answer (a permission result, a download) arrives. */
typealias PendingReply = CallResult
