/*
 * Checks the "aking/whatsapp_links" channel's open call end to end through MainActivity. A link is
 * first screened by scheme, host and form, then sent as a plain view when neither WhatsApp package
 * is installed, aimed at the one installed package, or offered through a chooser dialog when both
 * are. The chooser starts nothing until an item is picked, and the activity's destroy closes a
 * chooser left open.
 */
package com.selmedex.social

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.selmedex.usernew.MainActivity
import com.selmedex.usernew.invoke
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WhatsAppLinksTest {
    /**
     * setup() runs the activity through create, start and resume, so configureFlutterEngine has
     * registered every channel before any test calls one.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    private fun open(url: String) = activity.invoke("aking/whatsapp_links", "open", mapOf("url" to url))

    /**
     * Registers the package together with an activity that takes https VIEW intents in the DEFAULT
     * and BROWSABLE categories, so that a WhatsApp link can resolve to it.
     */
    private fun install(pkg: String) {
        val packages = shadowOf(activity.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        val component = ComponentName(pkg, "$pkg.Main")
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("https")
            },
        )
    }

    @Test
    fun openSendsLinkToWhatsAppOrPlainViewWithoutIt() {
        // With nothing installed, the link still opens as a plain VIEW intent that names no
        // package.
        assertEquals(true, open("https://wa.me/919800000000"))
        val plain = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, plain.action)
        assertEquals("https://wa.me/919800000000", plain.dataString)
        assertNull(plain.`package`)

        // With only the business app installed, a chat.whatsapp.com link is aimed straight at its
        // package, with no chooser.
        install("com.whatsapp.w4b")
        assertEquals(true, open("https://chat.whatsapp.com/AbCd"))
        assertEquals("com.whatsapp.w4b", shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test
    fun bothAppsShowChooserThatItsOwnersDestroyCloses() {
        install("com.whatsapp")
        install("com.whatsapp.w4b")
        assertEquals(true, open("https://wa.me/919800000000"))
        // With both apps installed, a chooser offers them in this order and no activity starts
        // until one is picked.
        val chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertArrayEquals(arrayOf("WhatsApp", "WhatsApp Business"), chooser.items)
        assertNull(shadowOf(activity).nextStartedActivity)

        // Index 1 is "WhatsApp Business", so the started intent names its package.
        chooser.clickOnItem(1)
        assertEquals("com.whatsapp.w4b", shadowOf(activity).nextStartedActivity.`package`)

        open("https://wa.me/919800000000")
        val second = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(second.isShowing)
        // Destroy reaches MainActivity.onDestroy, which calls WhatsAppLinks.dismiss and closes the
        // chooser that is still showing.
        controller.pause().stop().destroy()
        assertFalse(second.isShowing)
    }

    @Test
    fun onlyPlainLinksOnAllowedHostsAreTaken() {
        // Refused: an empty string, a host in the path, a subdomain, plain http, userinfo, a port,
        // a space, a backslash, a bare whatsapp: scheme and an intent: scheme.
        val refused = listOf(
            "", "https://example.com/wa.me", "https://x.wa.me/1", "http://wa.me/1", "https://user@wa.me/1",
            "https://wa.me:8443/1", "https://wa.me/1 2", "https://wa.me\\1", "whatsapp:send", "intent://wa.me/1",
        )
        // Each URL serves as the assertion message, so a failure names the link that got through.
        for (url in refused) assertEquals(url, false, open(url))
        assertNull(shadowOf(activity).nextStartedActivity)
        for (url in listOf("whatsapp://send?phone=1", "https://API.WhatsApp.com/send")) assertEquals(url, true, open(url))
    }
}
