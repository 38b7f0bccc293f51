/*
 * Exposes ExCheck to the Bastion shell as a bound module service. Every binder call first checks
 * that the caller's uid is the shell's and that HostTrust accepts it. A refused call answers with
 * statusOnly(4) or, where it returns nothing, simply returns. Panel calls are moved onto the main
 * thread through onMain and the caller blocks for the reply, while release is posted without
 * waiting. Data listing, export and import run on the calling binder thread and go to ModuleData.
 */
package com.quamevio.bastion.module.excheck

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.quamevio.bastion.contract.IBastionModule
import com.quamevio.bastion.module.excheck.message.MessageSession
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class ExcheckService : Service() {

    /** Posts to the main thread, where the panels are created and touched. */
    private val main = Handler.createAsync(Looper.getMainLooper())

    /**
     * The stub handed to the shell. Every method checks callerIsHost before reading its arguments,
     * and a null request in methods that reply answers with statusOnly(6).
     */
    private val binder = object : IBastionModule.Stub() {

        override fun describe(): Bundle {
            if (!callerIsHost()) return statusOnly(4)
            return describeExcheck(this@ExcheckService)
        }

        override fun onHostEvent(event: Bundle?) {
            if (!callerIsHost() || event == null) return
            // Events from the host are recorded under the source label "service".
            HostEvents.add(this@ExcheckService, "service", event)
        }

        override fun createPanel(request: Bundle?): Bundle {
            if (!callerIsHost()) return statusOnly(4)
            val request = request ?: return statusOnly(6)
            // askFirst runs on the binder thread, before the hop to main. Its result is passed
            // into create on the main thread.
            val standing = ExcheckPanel.askFirst(applicationContext)
            return onMain { ExcheckPanel.create(this@ExcheckService, request, standing) }
        }

        override fun resizePanel(request: Bundle?): Bundle {
            if (!callerIsHost()) return statusOnly(4)
            val request = request ?: return statusOnly(6)
            return onMain { ExcheckPanel.resize(request) }
        }

        override fun releasePanel(request: Bundle?) {
            if (!callerIsHost()) return
            // A null request or a missing "panelId" is ignored silently, since there is no reply
            // to carry a status.
            val id = request?.getString("panelId") ?: return
            // Nothing to return, so post and return at once without waiting.
            main.post { ExcheckPanel.release(id) }
        }

        override fun panelBack(request: Bundle?): Bundle {
            if (!callerIsHost()) return statusOnly(4)
            val request = request ?: return statusOnly(6)
            return onMain { ExcheckPanel.back(request) }
        }

        override fun listShareableItems(request: Bundle?): Bundle {
            if (!callerIsHost()) return statusOnly(4)
            // Runs on the binder thread, and a null request is passed through unchanged.
            return ModuleData.list(this@ExcheckService, request)
        }

        override fun exportData(fd: ParcelFileDescriptor?, request: Bundle?): Bundle {
            // The descriptor is closed even when the caller is refused.
            if (!callerIsHost()) {
                ModuleData.close(fd)
                return statusOnly(4)
            }
            return ModuleData.export(this@ExcheckService, fd, request)
        }

        override fun importData(fd: ParcelFileDescriptor?, request: Bundle?): Bundle {
            if (!callerIsHost()) {
                ModuleData.close(fd)
                return statusOnly(4)
            }
            return ModuleData.import_(this@ExcheckService, fd, request)
        }
    }

    /**
     * Any other intent action gets no binder, so the bind yields nothing.
     */
    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == "com.quamevio.bastion.module.SERVICE") binder else null

    override fun onUnbind(intent: Intent): Boolean {
        // Drop every panel and clear the message search once the shell unbinds.
        main.post {
            ExcheckPanel.release(null)
            MessageSession.search = ""
        }
        return false // do not ask for a rebind
    }

    /**
     * Run [block] on the main thread and return its reply. A Binder call usually arrives on a binder
     * pool thread, so the call is posted over and the caller waits for the answer, bounded by
     * [MAIN_WAIT_S]; a timeout or failure answers with an error status.
     */
    private fun onMain(block: () -> Bundle): Bundle {
        // Already on main, the block runs directly. Posting it and then waiting on the main thread
        // would block the very looper the task needs, so it could only time out.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        // An exception thrown inside block comes out of get as an ExecutionException and is caught
        // below.
        val task = FutureTask(Callable { block() })
        main.post(task)
        return try {
            task.get(MAIN_WAIT_S, TimeUnit.SECONDS)
        } catch (e: Exception) {
            statusOnly(9)
        }
    }

    /**
     * True only when the calling uid is the Bastion shell package's and [HostTrust] judges that
     * shell genuine.
     */
    private fun callerIsHost(): Boolean {
        // The shell's uid is looked up on every call, so a reinstall that changes it is picked up.
        // No installed shell refuses every caller.
        val shellUid = try {
            packageManager.getApplicationInfo("com.quamevio.bastion", 0).uid
        } catch (e: PackageManager.NameNotFoundException) {
            return false // no shell installed
        }
        // The uid test comes first, so HostTrust is only consulted for calls that come from the
        // shell's uid.
        return Binder.getCallingUid() == shellUid && HostTrust.isGenuine(this)
    }

    companion object {
        const val CONTRACT_LEVEL = 2
        const val SCHEMA_VERSION = 1
        const val MODULE_ID = "excheck"

        /** How long a binder call waits for the main thread before giving up with an error status. */
        private const val MAIN_WAIT_S = 5L

        /**
         * Builds the describe reply on top of a statusOnly(0) bundle. The name comes from the
         * app's resources, and the rest is fixed module metadata the shell reads by key.
         */
        internal fun describeExcheck(context: Context): Bundle =
            statusOnly(0).apply {
                putString("moduleId", MODULE_ID)
                putString("name", context.getString(R.string.app_name))
                putString("moduleVersion", BuildConfig.VERSION_NAME)
                putInt("schemaVersion", SCHEMA_VERSION)
                putInt("contractMin", BuildConfig.CONTRACT_MIN)
                putInt("contractMax", CONTRACT_LEVEL)
                putInt("contractLevel", CONTRACT_LEVEL)
                putStringArrayList("capabilities", arrayListOf(
                    "identity", "links", "share", "panel",
                ))
                putStringArrayList("publishes", arrayListOf())
                putStringArrayList("wants", arrayListOf())
                putString("shareability", "TEAM_SHAREABLE")
                putStringArrayList("editRoles", arrayListOf(
                    "STANDALONE", "LEAD", "GOLD",
                ))
            }
    }
}
