/*
 * Walks the user through turning on notifications and the draw-over-other-apps permission so a
 * game can open by itself, and reports to the Flutter side whether both are on. register answers
 * the "check" call. The first check that finds either permission missing shows an introduction
 * dialog (explain). Its confirm button swaps that dialog for a status dialog (show), where each
 * row opens a settings screen. refresh rebuilds the status dialog so its ticks match the current
 * state. The three fields are shared by every path: the one current dialog, a flag that is set
 * while the introduction is up, and a flag that allows the introduction only once while this
 * object lives.
 */
package com.selmedex.usernew

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.app.NotificationManagerCompat

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** Simple two-step Hinglish guide for the auto-open permission chain. */
object LudoAutoOpenSetup {
    /**
     * Holds whichever dialog was built last, by explain or by show. The button and cancel handlers
     * dismiss it and clear it, so older dialogs can no longer be reached from here.
     */
    private var dialog: AlertDialog? = null
    /**
     * True only while the introduction is on screen. refresh checks it so that returning from
     * settings doesn't replace the introduction with the status dialog.
     */
    private var showingIntroduction: Boolean = false
    /**
     * Set on the first check that finds a permission missing and never cleared in this code, so
     * the introduction is offered at most once.
     */
    private var requested: Boolean = false

    /**
     * The handler keeps this activity and uses it for every later check and for every dialog it
     * opens.
     */
    fun register(activity: Activity, messenger: BinaryMessenger) {
        MethodChannel(messenger, "aking/ludo_auto_open_setup").setMethodCallHandler { call, result ->
            if (call.method != "check") {
                result.notImplemented()

                return@setMethodCallHandler
            }

            // requested is tested first, so once the introduction has been offered, ready is not
            // called here. Example: the first check with the overlay permission off sets requested
            // and opens the introduction; the next check opens nothing and only reports.
            if (!requested && !ready(activity)) {
                requested = true
                explain(activity)
            }

            // Replies with the live permission state, not with what the user chose. A first check
            // with a permission missing therefore answers false while the introduction is still on
            // screen.
            result.success(ready(activity))
        }
    }

    /**
     * True only when both notifications and the overlay permission are on. The vendor row and the
     * battery row in the status dialog have no effect on this result.
     */
    private fun ready(activity: Activity): Boolean {
        return NotificationManagerCompat.from(activity).areNotificationsEnabled() &&
            Settings.canDrawOverlays(activity)
    }

    /**
     * Never opens a dialog on its own. It acts only when a dialog is showing and the introduction
     * is not, and then rebuilds the status dialog so its ticks reflect settings the user may have
     * just changed.
     */
    fun refresh(activity: Activity) {
        if (showingIntroduction) return
        // The old dialog is dismissed before show builds the new one and stores it in dialog, so
        // two status dialogs never stack.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
            show(activity)
        }
    }

    private fun explain(activity: Activity) {
        // A dialog can't be shown on a finishing or destroyed activity, so nothing is built and
        // showingIntroduction stays false.
        if (activity.isFinishing || activity.isDestroyed) return

        // Set before the dialog exists so a refresh that arrives in between leaves it alone. Each
        // of the two buttons and the cancel listener set it back to false.
        showingIntroduction = true

        // The outer column holds two header texts, a scrollable middle part and two buttons, laid
        // out top to bottom.
        val box =
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(
                        dp(activity, 22),
                        dp(activity, 22),
                        dp(activity, 22),
                        dp(activity, 18)
                    )
                    background = rounded(activity, "#F5FFFC")
                }

        box.addView(text(activity, "🎲  LUDO AUTO-OPEN", 13f, "#087F72", true))
        box.addView(
            text(activity, "Opponent join kare to game apne aap kholen?", 23f, "#102D42", true)
        )

        val content =
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(
                        text(
                            activity,
                            "Aap Ludo table banane ke baad AKING minimize karke WhatsApp ya koi aur app chala rahe hon, tab bhi opponent aapki table join kare to AKING aur aapki game table turant kholne ki suvidha chahte hain?",
                            16f,
                            "#244457"
                        )
                    )
                    addView(
                        text(
                                activity,
                                "⚡ Isse opponent ke aane ka pata chalega aur game miss hone ka chance kam hoga.",
                                16f,
                                "#075C4D",
                                true
                            )
                            .apply {
                                background = rounded(activity, "#DDF6EB")
                                setPadding(
                                    dp(activity, 14),
                                    dp(activity, 12),
                                    dp(activity, 14),
                                    dp(activity, 12)
                                )
                            }
                    )
                    addView(
                        text(
                                activity,
                                "Chalu karne ke liye agle steps me phone ki kuch permissions Allow karni hongi. Aapke phone ki settings ke hisaab se auto-open kaam karega.",
                                14f,
                                "#43586A"
                            )
                            .apply { setPadding(0, dp(activity, 16), 0, dp(activity, 12)) }
                    )
                    addView(
                        text(
                            activity,
                            "Abhi nahi chunne par aap notification tap karke game khol sakte hain.",
                            14f,
                            "#636078"
                        )
                    )
                }
        // A height of 0 with weight 1 gives the scroll view whatever height is left in the
        // fixed-size window, so long text scrolls instead of pushing the buttons off screen.
        box.addView(
            ScrollView(activity).apply {
                addView(content)
                isFillViewport = false
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )

        box.addView(
            Button(activity).apply {
                        text = "Haan, chalu karein  →"
                        isAllCaps = false
                        textSize = 17f
                        setTextColor(Color.WHITE)
                        setTypeface(typeface, Typeface.BOLD)
                        background = rounded(activity, "#078C76")
                        // dismiss does not fire the cancel listener, so the flag is cleared here
                        // before show replaces dialog with the status dialog.
                        setOnClickListener {
                            dialog?.dismiss()
                            showingIntroduction = false
                            show(activity)
                        }
                    },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(activity, 54)
                )
        )

        box.addView(
            Button(activity).apply {
                        text = "Abhi nahi"
                        isAllCaps = false
                        textSize = 15f
                        setTextColor(Color.parseColor("#526273"))
                        background = rounded(activity, "#F5FFFC")
                        // requested stays true, so later checks don't reopen the introduction.
                        // dialog is nulled so that refresh finds nothing to rebuild.
                        setOnClickListener {
                            dialog?.dismiss()
                            showingIntroduction = false
                            dialog = null
                        }
                    },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(activity, 48)
                )
        )

        // The cancel listener runs on back press or an outside tap but not on dismiss, which is
        // why both buttons reset the state themselves.
        dialog =
                AlertDialog.Builder(activity)
                        .setView(box)
                        .setOnCancelListener {
                            showingIntroduction = false
                            dialog = null
                        }
                        .create()
        dialog?.show()
        // The window is sized as a fraction of the screen; on a 1080×2400 px screen that gives
        // 993×1824 px. The transparent window background lets the rounded corners of the box show.
        dialog?.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(
                (activity.resources.displayMetrics.widthPixels * 0.92).toInt(),
                (activity.resources.displayMetrics.heightPixels * 0.76).toInt()
            )
        }
    }

    /**
     * Converts dp to pixels and truncates the result. At density 2.75, 22 dp gives 60.5, which
     * becomes 60.
     */
    private fun dp(activity: Activity, value: Int): Int {
        return (value * activity.resources.displayMetrics.density).toInt()
    }

    /**
     * Rounded background with a 20 dp corner radius. color must be a string such as "#RRGGBB",
     * because Color.parseColor throws IllegalArgumentException on anything it can't parse.
     */
    private fun rounded(
            activity: Activity,
            color: String
    ): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.parseColor(color))
            cornerRadius = dp(activity, 20).toFloat()
        }
    }

    /**
     * Every text gets 14 dp of bottom padding. A caller that calls setPadding afterwards replaces
     * it, as the highlighted line and the permission note do.
     */
    private fun text(
            activity: Activity,
            value: String,
            size: Float,
            color: String,
            bold: Boolean = false
    ): TextView {
        return TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(Color.parseColor(color))
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 0, 0, dp(activity, 14))
        }
    }

    /**
     * Permission states are read once, when the dialog is built. The dialog does not update
     * itself; only refresh rebuilds it with fresh values.
     */
    private fun show(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return

        val notificationsReady =
                NotificationManagerCompat.from(activity).areNotificationsEnabled()
        val overlayReady = Settings.canDrawOverlays(activity)
        // Compares both the manufacturer and the brand to the three names, ignoring case. On a
        // match an extra row is inserted, and the battery row becomes number 4 instead of 3.
        val miuiDevice =
                listOf("xiaomi", "redmi", "poco").any {
                    Build.MANUFACTURER.equals(it, ignoreCase = true) ||
                        Build.BRAND.equals(it, ignoreCase = true)
                }

        val box =
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(
                        dp(activity, 20),
                        dp(activity, 20),
                        dp(activity, 20),
                        dp(activity, 12)
                    )
                    background = showBackground(activity, "#F5FFFC")
                }

        box.addView(
            TextView(activity).apply {
                text = "🎲 Game auto-open setup"
                textSize = 22f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.parseColor("#123747"))
                setPadding(0, 0, 0, dp(activity, 10))
            }
        )

        box.addView(
            TextView(activity).apply {
                text =
                        "Green ✓ = ON hai. ON karein par tap karke permission dein. Settings se lautne par status dobara check hoga."
                textSize = 14f
                setTextColor(Color.parseColor("#526576"))
                setPadding(0, 0, 0, dp(activity, 12))
            }
        )

        val rows =
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    // Each row opens the settings screen for its own permission and shows the
                    // state read above.
                    addView(
                        row(
                            activity,
                            1,
                            "Notifications",
                            "Opponent aane ka alert",
                            notificationsReady,
                            Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra(
                                "android.provider.extra.APP_PACKAGE",
                                activity.packageName
                            )
                        )
                    )
                    addView(
                        row(
                            activity,
                            2,
                            "Display over other apps",
                            "AKING ko doosri app ke upar kholne dein",
                            overlayReady,
                            Intent(
                                "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                Uri.parse("package:${activity.packageName}")
                            )
                        )
                    )
                    // This row passes null for enabled because its state isn't read here. It
                    // therefore shows the neutral "check" prompt and never counts toward ready.
                    if (miuiDevice) {
                        addView(
                            row(
                                activity,
                                3,
                                "Background windows",
                                "Open new windows while running in background Allow karein",
                                null,
                                Intent()
                                    .setClassName(
                                        "com.miui.securitycenter",
                                        "com.miui.permcenter.permissions.PermissionsEditorActivity"
                                    )
                                    .putExtra("extra_pkgname", activity.packageName)
                            )
                        )
                    }
                    // The battery row is also passed null, so it never shows as ON; only its
                    // number depends on miuiDevice.
                    addView(
                        row(
                            activity,
                            if (miuiDevice) 4 else 3,
                            "Background / battery",
                            "Optional: app battery setting me No restrictions check karein",
                            null,
                            Intent(
                                "android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:${activity.packageName}")
                            )
                        )
                    )
                }
        box.addView(
            ScrollView(activity).apply { addView(rows) },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
        box.addView(
            Button(activity).apply {
                // The label is chosen once, when the dialog is built: "Done" only if both
                // permissions were on at that moment. The button only closes the dialog.
                text = if (ready(activity)) "Done" else "Abhi nahi"
                isAllCaps = false
                setTextColor(Color.WHITE)
                background = showBackground(activity, "#078C76")
                setOnClickListener {
                    dialog?.dismiss()
                    dialog = null
                }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 52)
            )
        )

        // This dialog has no cancel listener. After a back press, dialog still points to it, but
        // isShowing is false, so refresh does nothing.
        dialog = AlertDialog.Builder(activity).setView(box).create()
        dialog?.show()
        dialog?.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(
                (activity.resources.displayMetrics.widthPixels * 0.92).toInt(),
                (activity.resources.displayMetrics.heightPixels * 0.78).toInt()
            )
        }
    }

    /**
     * Same as rounded but with a 16 dp corner radius; all parts of the status dialog use it.
     */
    private fun showBackground(activity: Activity, color: String): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.parseColor(color))
            cornerRadius = dp(activity, 16).toFloat()
        }
    }

    /**
     * enabled has three states. true shows green with "✓ ON"; false shows amber with a pulsing
     * "turn on" prompt; null shows amber with a steady "check" prompt.
     */
    private fun row(
            activity: Activity,
            number: Int,
            title: String,
            description: String,
            enabled: Boolean?,
            intent: Intent
    ): LinearLayout {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(
                dp(activity, 12),
                dp(activity, 14),
                dp(activity, 12),
                dp(activity, 14)
            )
            background =
                    showBackground(
                        activity,
                        when (enabled) {
                            true -> "#DEF5E8"
                            else -> "#FFF1DC"
                        }
                    )
            addView(
                TextView(activity).apply {
                    text = "$number. $title\n$description"
                    textSize = 15f
                    setTextColor(Color.parseColor("#1C414E"))
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(
                TextView(activity).apply {
                    text =
                            when (enabled) {
                                true -> "✓ ON"
                                false -> "ON karein →"
                                else -> "Check karein →"
                            }
                    textSize = 14f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(
                        Color.parseColor(
                            if (enabled == true) "#08753D" else "#A34D00"
                        )
                    )
                    setPadding(dp(activity, 8), 0, 0, 0)
                    // The pulse fades the label between 55% and 100% opacity, 950 ms each way,
                    // with no end. It is skipped when the system font scale is above 1.3, and for
                    // null or true states.
                    if (enabled == false &&
                        activity.resources.configuration.fontScale <= 1.3f
                    ) {
                        startAnimation(
                            AlphaAnimation(0.55f, 1f).apply {
                                duration = 950L
                                repeatMode = AlphaAnimation.REVERSE
                                repeatCount = AlphaAnimation.INFINITE
                            }
                        )
                    }
                }
            )
            // Child 1 is the status label added just above, so this depends on the order of the
            // children. Example: "2. Display over other apps. ✓ ON. " followed by the description.
            contentDescription =
                    "$number. $title. ${(getChildAt(1) as TextView).text}. $description"
            setOnClickListener {
                // If no activity can handle the intent, for instance when the vendor screen is
                // missing, startActivity throws and the app's own details settings screen opens
                // instead.
                try {
                    activity.startActivity(intent)
                } catch (error: Exception) {
                    activity.startActivity(
                        Intent(
                            "android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:${activity.packageName}")
                        )
                    )
                }
            }
            // Set on the row itself so the parent column applies full width and a 10 dp gap below
            // each row.
            layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = dp(activity, 10) }
        }
    }
}
