// Stand-in for the Flutter key-event channel's pending event (the Flutter engine is not served).
package keyevent

import bridge.ResponseHandler

class PendingKeyEvent(val responseHandler: ResponseHandler)
