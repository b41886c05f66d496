/*
 * Covers several separate pieces. A LoaderInfo starts its loader when an observer is added or
 * reattached and stops it when the observer is removed. LoaderViewModel.onCleared resets every
 * stored loader. ProcessingTask built with 1 starts a messaging service only when one resolves.
 * ProcessingTask built with 2 reads the file named by a tuple.
 */
package app

import android.content.ComponentName
import android.content.Intent
import android.content.ContextWrapper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.loader.LoaderInfo
import app.loader.LoaderViewModel
import callbacks.LoaderObserver
import content.AsyncLoader
import messaging.ServiceStarter
import natural.camera.ProcessingTask
import org.apache.tika.pipes.FetchEmitTuple
import org.apache.tika.pipes.PipesClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class LoaderAndTasksTest {
    /**
     * Counts start and cancel calls; onStartLoading also requires that no permits remain when
     * loading starts, which the first test checks after releasing three beforehand.
     */
    private class CountingLoader : AsyncLoader() {
        var starts = 0
        var cancels = 0
        override fun onStartLoading() {
            starts++
            assertEquals(0, permits.availablePermits())
        }
        override fun cancelLoad() {
            cancels++
        }
    }

    private val lifecycleOwner = object : LifecycleOwner {
        // createUnsafe skips the main-thread check, and the owner is held at RESUMED so that an
        // observer on it counts as active.
        override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
    }

    @Test
    fun loaderStartsWithAnObserverAndStopsWithout() {
        val loader = CountingLoader().apply { permits.release(3) }
        val info = LoaderInfo(loader)
        val observer = LoaderObserver()
        info.owner = lifecycleOwner
        info.observer = observer
        info.observe(lifecycleOwner, observer)
        assertTrue(loader.started)
        assertEquals(1, loader.starts)

        // reattach starts the loader again while the observer stays attached.
        info.reattach()
        assertEquals(2, loader.starts)

        info.removeObserver(observer)
        assertFalse(loader.started)
        assertNull(info.observer)
        // A second LoaderInfo for the same loader is refused with IllegalStateException, even
        // after its observer was removed.
        assertThrows(IllegalStateException::class.java) { LoaderInfo(loader) }
    }

    @Test
    fun clearingResetsEveryLoaderAndRefusesAForeignListener() {
        val model = LoaderViewModel()
        val loaders = listOf(CountingLoader(), CountingLoader())
        // Fills the backing array and its size by hand, which is the state onCleared walks.
        loaders.forEachIndexed { index, loader ->
            model.loaderInfos.values[index] = LoaderInfo(loader).apply { observe(lifecycleOwner, LoaderObserver()) }
        }
        model.loaderInfos.size = 2
        model.onCleared()
        // Each loader ends reset and stopped, with no listener, after exactly one cancel.
        assertTrue(loaders.all { it.reset && !it.started && it.listener == null && it.cancels == 1 })
        // Clearing also empties the store and nulls its slots.
        assertEquals(0, model.loaderInfos.size)
        assertNull(model.loaderInfos.values[0])

        val foreign = CountingLoader()
        model.loaderInfos.values[0] = LoaderInfo(foreign)
        model.loaderInfos.size = 1
        // A listener that no LoaderInfo set makes onCleared throw IllegalArgumentException.
        foreign.listener = Any()
        assertThrows(IllegalArgumentException::class.java) { model.onCleared() }
    }

    @Test
    fun messagingStartRestrictsToTheRegisteredService() {
        val application = RuntimeEnvironment.getApplication()
        // As on a device: starting a service that nothing resolves gives no component.
        val context = object : ContextWrapper(application) {
            override fun startService(service: Intent) =
                if (packageManager.resolveService(service, 0) == null) null else super.startService(service)
        }
        val push = Intent("com.google.firebase.MESSAGING_EVENT")
        // With no service registered for the action, the task answers 404.
        assertEquals(404, ProcessingTask(1, context, push).call())

        // Registers PushService with an intent filter for the messaging action, so the intent now
        // resolves.
        shadowOf(context.packageManager).addServiceIfNotPresent(ComponentName(context.packageName, context.packageName + ".PushService"))
        shadowOf(context.packageManager).addIntentFilterForService(
            ComponentName(context.packageName, context.packageName + ".PushService"),
            android.content.IntentFilter("com.google.firebase.MESSAGING_EVENT"),
        )
        // Once the intent resolves, the task answers -1, remembers the service class, starts it by
        // explicit component and keeps the intent in messagingEvents.
        assertEquals(-1, ProcessingTask(1, context, push).call())
        assertEquals(context.packageName + ".PushService", ServiceStarter.getInstance().serviceClassName)
        assertEquals(context.packageName + ".PushService", shadowOf(application).nextStartedService.component!!.className)
        assertTrue(ServiceStarter.getInstance().messagingEvents.contains(push))
    }

    @Test
    fun pipesTaskReadsTheTupleInput() {
        val input = Files.createTempFile("pipes", ".txt")
        Files.writeString(input, "hello")
        // The tuple names the temp file, and the result map holds its text and its length, 5 for
        // hello.
        val result = ProcessingTask(2, PipesClient(), FetchEmitTuple("doc", input)).call() as Map<*, *>
        assertEquals("hello", result["content"])
        assertEquals(5, result["length"])
        Files.delete(input)
        // After the file is deleted, the read fails with IOException, which call passes on to the
        // caller.
        assertThrows(IOException::class.java) { ProcessingTask(2, PipesClient(), FetchEmitTuple("doc", input)).call() }
    }
}
