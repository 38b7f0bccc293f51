/*
 * Builds one panel window that draws ExCheck's Compose content into a SurfaceControlViewHost, for
 * the shell to embed on another display surface. The constructor resolves the requested display,
 * makes a panel window context there and opens the host. It installs PanelOwner on the root view
 * as lifecycle, saved-state and ViewModel owner and starts it. Only then does it add the
 * ComposeView and hand the tree to the host. After that the window is driven by resize and
 * release, and PanelRoot turns Back input into the onBack callback.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.SurfaceControlViewHost
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import java.util.UUID

/**
 * One module-drawn window embedded by the shell. ExCheck draws its own content into its own
 * SurfaceControlViewHost: the request names the display, the host token and the size, and the shell
 * embeds the returned [SurfaceControlViewHost.SurfacePackage].
 */
internal class ExcheckPanelWindow(
    service: Context,
    request: Bundle,
    state: ExcheckPanelState,
    onBack: () -> Unit,
) {
    /**
     * A fresh random id per window, so two windows built from the same request still get distinct
     * ids.
     */
    val id: String = UUID.randomUUID().toString()

    private val owner = PanelOwner()
    private val host: SurfaceControlViewHost
    val view: View

    init {
        // A missing "displayId" key reads as 0, Display.DEFAULT_DISPLAY. An unknown id makes
        // getDisplay return null, and the constructor then throws.
        val display = service.getSystemService(DisplayManager::class.java)
            ?.getDisplay(request.getInt("displayId"))
            ?: throw IllegalArgumentException("no such display")
        // The window context is tied to the chosen display and typed as an application panel. The
        // theme is set here so that views created from this context get Material NoActionBar
        // styling.
        val context = service.createDisplayContext(display)
            .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, null)
            .apply { setTheme(android.R.style.Theme_Material_NoActionBar) }

        host = SurfaceControlViewHost(context, display, request.getBinder("hostToken"))

        val root = PanelRoot(context, onBack)
        view = root
        // The owners go on the root so the ComposeView added below finds them by walking up the
        // view tree. Compose needs a lifecycle owner there once it is attached to a window.
        view.setViewTreeLifecycleOwner(owner)
        view.setViewTreeSavedStateRegistryOwner(owner)
        view.setViewTreeViewModelStoreOwner(owner)
        // Started before setView, so the lifecycle is already RESUMED when the tree attaches and
        // composition begins.
        owner.start()

        val composed = ComposeView(context).apply {
            setContent { ExcheckPanelContent(state) }
        }
        root.addView(composed, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        // Missing "width" or "height" keys read as 0.
        host.setView(view, request.getInt("width"), request.getInt("height"))
    }

    val surfacePackage: SurfaceControlViewHost.SurfacePackage get() = host.surfacePackage!!

    fun resize(width: Int, height: Int) = host.relayout(width, height)

    /**
     * The lifecycle is driven to DESTROYED and the ViewModels are cleared before the host lets go
     * of the view tree and its surface.
     */
    fun release() {
        owner.destroy()
        host.release()
    }

    /**
     * The root of the panel's own window. Key events reach it locally; an unhandled Back key, or the
     * system back callback on API 33 and later, calls [onBack].
     */
    private class PanelRoot(
        context: Context,
        private val onBack: () -> Unit,
    ) : FrameLayout(context) {

        init {
            // No default focus highlight on the root.
            setDefaultFocusHighlightEnabled(false)
        }

        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Focused children, such as the Compose content, see every key first. Only an
            // unhandled key falls through, and an unhandled key other than Back returns false.
            if (super.dispatchKeyEvent(event)) return true
            if (event.keyCode != KeyEvent.KEYCODE_BACK) return false
            // Back is consumed on both down and up, but only an uncanceled release acts on it.
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                onBack()
            }
            return true
        }

        /**
         * Typed Any? so the field does not name OnBackInvokedCallback, which exists only from API
         * 33. It is cast back when unregistering.
         */
        private var backCallback: Any? = null

        // On API 33 and later Back also arrives through the predictive-back dispatcher.
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // The non-null check stops a second registration if attach runs again before a detach
            // has cleared the callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || backCallback != null) return
            val callback = OnBackInvokedCallback { onBack() }
            // With no dispatcher nothing is registered and backCallback stays null, so the next
            // attach tries again.
            findOnBackInvokedDispatcher()?.let {
                it.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
                backCallback = callback
            }
        }

        override fun onDetachedFromWindow() {
            // Unregisters before super detaches, while the dispatcher can still be found from this
            // view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                (backCallback as? OnBackInvokedCallback)?.let {
                    findOnBackInvokedDispatcher()?.unregisterOnBackInvokedCallback(it)
                }
                backCallback = null
            }
            super.onDetachedFromWindow()
        }
    }

    /**
     * The panel view tree's own lifecycle, SavedState and ViewModel owner, which Compose needs and
     * SurfaceControlViewHost does not provide.
     */
    private class PanelOwner : LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {
        /**
         * The registry starts in INITIALIZED, which the saved-state attach in start relies on.
         */
        private val registry = LifecycleRegistry(this)
        private val saved = SavedStateRegistryController.create(this)
        private val store = ViewModelStore()

        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry
        override val viewModelStore: ViewModelStore get() = store

        /**
         * The order matters. The controller must attach while the lifecycle is still INITIALIZED
         * and restore before it reaches STARTED. Passing null restores from no saved state.
         */
        fun start() {
            saved.performAttach()
            saved.performRestore(null)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }

        /**
         * Steps down one event at a time from RESUMED, then clears the ViewModels once the
         * lifecycle is DESTROYED.
         */
        fun destroy() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            store.clear()
        }
    }
}
