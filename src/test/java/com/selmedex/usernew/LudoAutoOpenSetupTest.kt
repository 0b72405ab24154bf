/*
 * Drives the auto-open setup dialogs through the "aking/ludo_auto_open_setup" channel. A check
 * call shows an introduction dialog; confirming it swaps in a status dialog whose rows are read
 * and clicked through their content descriptions. Resuming the activity rebuilds the status dialog
 * from the current permissions. The setup keeps its state in static fields, so each test clears
 * them through reflection before and after it runs.
 */
package com.selmedex.usernew

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class LudoAutoOpenSetupTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    /** The setup's state lives as long as the process; each test starts and leaves it as a new process. */
    @After
    fun newProcess() {
        // set(null, ...) works only because these fields are static; renaming one makes
        // getDeclaredField throw NoSuchFieldException.
        for ((name, value) in listOf("dialog" to null, "showingIntroduction" to false, "requested" to false)) {
            LudoAutoOpenSetup::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    @Before
    fun launch() {
        // Other test classes in the same process also call check, so the state is cleared before
        // each test as well as after it.
        newProcess()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    private fun check() = activity.invoke("aking/ludo_auto_open_setup", "check")

    private fun latest(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Depth-first walk from the decor view, the root included, so both the dialog's own buttons
     * and the rows are found.
     */
    private fun views(dialog: AlertDialog): List<View> {
        val found = mutableListOf<View>()
        fun walk(view: View) {
            found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(dialog.window!!.decorView)
        return found
    }

    /** Clicks the row whose description starts with [label], or the button that reads [label]. */
    private fun click(dialog: AlertDialog, label: String) = views(dialog).first {
        // A row matches by the start of its description and a button by its exact text; the first
        // match in walk order is clicked, and first throws when nothing matches.
        it.contentDescription?.startsWith(label) == true || it is Button && it.text.toString() == label
    }.performClick()

    /** Each row's title and status, as its content description reads them. */
    private fun rows(dialog: AlertDialog) =
        views(dialog).mapNotNull { it.contentDescription?.toString()?.substringBeforeLast(". ") }

    /**
     * check shows the introduction, and its confirm button replaces it with the status dialog,
     * which is then the latest one.
     */
    private fun openStatus(): AlertDialog {
        check()
        click(latest(), "Haan, chalu karein  →")
        return latest()
    }

    @Test
    fun checkGuidesThroughIntroductionAndStatusRebuiltOnResume() {
        // Overlays are not yet allowed, so check answers false; once they are allowed further
        // down, the same call answers true.
        assertEquals(false, check())
        val introduction = latest()
        assertTrue(introduction.isShowing)

        click(introduction, "Haan, chalu karein  →")
        val status = latest()
        assertFalse(introduction.isShowing)
        assertEquals(
            listOf("1. Notifications. ✓ ON", "2. Display over other apps. ON karein →", "3. Background / battery. Check karein →"),
            rows(status),
        )
        // Tapping the overlay row opens the system overlay permission screen.
        click(status, "2. Display over other apps")
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(activity).nextStartedActivity.action)

        // Granting overlays and then pausing and resuming runs MainActivity.onResume, whose
        // refresh builds a new status dialog instead of updating the old one.
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        val rebuilt = latest()
        assertNotSame(status, rebuilt)
        assertEquals("2. Display over other apps. ✓ ON", rows(rebuilt)[1])
        click(rebuilt, "Done")
        assertFalse(rebuilt.isShowing)
        assertEquals(true, check())
        // The channel answers only check.
        assertEquals(NOT_IMPLEMENTED, activity.invoke("aking/ludo_auto_open_setup", "open"))
    }

    @Test
    fun introductionStaysOnResumeAndShowsOncePerProcessEvenAfterAbhiNahi() {
        check()
        val introduction = latest()
        // Unlike the status dialog, the introduction is kept as it is across a resume.
        controller.pause().resume()
        assertSame(introduction, latest())
        assertTrue(introduction.isShowing)

        // After "Abhi nahi", check still answers false but shows no new dialog, so the
        // introduction appears only once per process.
        click(introduction, "Abhi nahi")
        assertFalse(introduction.isShowing)
        assertEquals(false, check())
        assertSame(introduction, latest())
    }

    @Test
    fun rowThatCannotStartOpensAppDetails() {
        // Only the app-details screen resolves, and checkActivities(true) makes starting an
        // unresolved intent fail, so the notifications row falls back to the app's details page.
        val details = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:${activity.packageName}"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            details,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" } },
        )
        shadowOf(activity.application).checkActivities(true)

        click(openStatus(), "1. Notifications")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(details.action, started.action)
        assertEquals(details.data, started.data)
    }

    @Test
    fun xiaomiPhonesGetBackgroundWindowsRow() {
        // On this manufacturer an extra "Background windows" row appears as row 3, pushing battery
        // to row 4.
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals(
            listOf(
                "1. Notifications. ✓ ON",
                "2. Display over other apps. ON karein →",
                "3. Background windows. Check karein →",
                "4. Background / battery. Check karein →",
            ),
            rows(openStatus()),
        )
    }
}
