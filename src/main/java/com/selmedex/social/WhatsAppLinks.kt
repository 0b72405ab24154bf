package com.selmedex.social

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.util.Locale

/**
 * Routes WhatsApp-shaped web URLs (wa.me short links and the whatsapp.com
 * hosts below) and whatsapp:// links to the native app instead of the
 * website, and lets the user pick between WhatsApp and WhatsApp Business
 * when both are installed and registered.
 *
 *  - Only the hosts listed below are intercepted.
 *  - If no matching app is found, the link is handed to whatever app handles
 *    a plain VIEW intent for it.
 *  - Single-registered case routes silently (no dialog).
 *  - Multi-registered case shows a native AlertDialog.
 */
object WhatsAppLinks {

    private val hosts = setOf(
        "wa.me", "www.wa.me",
        "whatsapp.com", "www.whatsapp.com",
        "api.whatsapp.com", "chat.whatsapp.com",
        "web.whatsapp.com"
    )

    private val apps = listOf(
        "com.whatsapp"          to "WhatsApp",
        "com.whatsapp.w4b"      to "WhatsApp Business"
    )

    private var chooser: AlertDialog? = null

    /**
     * Validate + normalise an incoming URL string. Returns a parsed Uri only
     * for a whatsapp:// link with a host, or an https:// link on one of the
     * allow-listed hosts.
     */
    private fun parse(raw: String): Uri? {
        if (raw.isBlank()) return null
        // Block any URL with embedded spaces or control characters.
        for (c in raw) if (c <= ' ') return null
        if (raw.contains('\\')) return null
        val u = runCatching { Uri.parse(raw) }.getOrNull() ?: return null
        // Reject any userinfo or explicit port.
        if (u.userInfo != null || u.port != -1) return null
        val scheme = u.scheme?.lowercase(Locale.ROOT)
        // whatsapp:// scheme is always ours. https:// only if host is allow-listed.
        if (scheme == "whatsapp" && !u.host.isNullOrEmpty()) return u
        if (scheme == "https") {
            // Host is lowercased before the exact set lookup, so "WA.ME" matches but a subdomain
            // such as "x.wa.me" does not.
            val host = u.host?.lowercase(Locale.ROOT)
            return if (host != null && host in hosts) u else null
        }
        return null
    }

    /**
     * Returns true if [raw] was an accepted WhatsApp link and an attempt was
     * made to open it (or a chooser is showing). False means caller should
     * load the URL normally in the WebView.
     */
    fun open(activity: Activity, raw: String): Boolean {
        val uri = parse(raw) ?: return false
        // A finishing or destroyed activity can neither show a dialog nor start one, so the caller
        // keeps the URL.
        if (activity.isFinishing || activity.isDestroyed) return false

        // Prevent stacking dialogs.
        chooser?.let {
            // Same activity with its chooser still up: report handled without opening a second
            // dialog.
            if (it.ownerActivity === activity && it.isShowing) return true
            // Cleared before dismiss() so this dialog's dismiss listener finds no match and leaves
            // the field alone.
            chooser = null
            it.dismiss()
        }

        // App must be installed, enabled, and have an activity registered for VIEW of our intent.
        val installed = apps.filter { (pkg, _) ->
            runCatching {
                // getApplicationInfo throws for an uninstalled package; runCatching turns that
                // into false.
                activity.packageManager.getApplicationInfo(pkg, 0).enabled &&
                    openIntent(uri, pkg).resolveActivity(activity.packageManager) != null
            }.getOrDefault(false)
        }

        when (installed.size) {
            0 -> {
                // Generic attempt — let whatever app handles it.
                return launch(activity, uri, pkg = null)
            }
            1 -> return launch(activity, uri, pkg = installed.single().first)
            else -> {
                val labels = installed.map { it.second }.toTypedArray()
                val dialog = AlertDialog.Builder(activity)
                    .setTitle("Open with")
                    .setItems(labels) { _, idx ->
                        val ok = launch(activity, uri, pkg = installed[idx].first)
                        if (!ok) {
                            Toast.makeText(
                                activity,
                                "App nahi khul paya. Dobara try karein.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .create()
                dialog.ownerActivity = activity
                // Clears the field only if it still points at this dialog, so dismissing an older
                // dialog never drops the reference to a newer one.
                dialog.setOnDismissListener { if (chooser === dialog) chooser = null }
                dialog.show()
                chooser = dialog
                return true
            }
        }
    }

    fun dismiss(activity: Activity) {
        val c = chooser ?: return
        // Only the activity that owns the chooser may close it.
        if (c.ownerActivity !== activity) return
        chooser = null
        c.dismiss()
    }

    private fun openIntent(uri: Uri, pkg: String? = null): Intent =
        Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            if (pkg != null) setPackage(pkg)
        }

    /**
     * startActivity throws when nothing resolves the intent; that becomes false, so open() tells
     * the caller to load the URL itself.
     */
    private fun launch(activity: Activity, uri: Uri, pkg: String?): Boolean = runCatching {
        activity.startActivity(openIntent(uri, pkg))
        true
    }.getOrDefault(false)
}
