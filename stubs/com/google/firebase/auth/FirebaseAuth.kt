// Stand-in for the auth SDK's entry point (the sign-in service is not served).
package com.google.firebase.auth

import bridge.Relay
import core.FirebaseApp

class FirebaseAuth(val app: FirebaseApp) {
    /** The signed-in user, if any. */
    @JvmField var currentUser: Any? = null
    /** The backend the requests are submitted to. */
    @JvmField var backend: Relay = Relay()
    /** The tenant id. */
    @JvmField var tenantId: String? = null

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: FirebaseApp) = synchronized(instances) { instances.getOrPut(app.name) { FirebaseAuth(app) } }
    }
}
