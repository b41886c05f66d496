// Stand-in for the app registry of the sign-in SDK (the service is not served).
package core

class FirebaseApp(val name: String) {
    companion object {
        private val apps = HashMap<String, FirebaseApp>()

        /**
         * Creates an app that is missing, where Firebase throws IllegalStateException.
         */
        @JvmStatic
        fun getInstance(name: String) = synchronized(apps) { apps.getOrPut(name) { FirebaseApp(name) } }
    }
}
