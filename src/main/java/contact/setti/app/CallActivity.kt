/*
 * Hosts a video call in the Jitsi SDK's activity and lays a small mark, with an optional network
 * caption, over the top-left corner, below the status bar and any display cutout. The caption and
 * the room link arrive as intent extras set by CallLauncher. A local broadcast receiver, live only
 * between onStart and onStop, turns presses of the host-only toolbar buttons into GuestLink or
 * OwnRecord calls that use that room link. The mark takes no touches, is moved again on every
 * inset change, and is hidden in picture-in-picture; the content is hidden before the window
 * closes.
 */
package contact.setti.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import org.jitsi.meet.sdk.BroadcastEvent
import org.jitsi.meet.sdk.JitsiMeetActivity

class CallActivity : JitsiMeetActivity() {

    private var overlay: View? = null

    /**
     * Matches the pressed button's id against the ids CallLauncher gives its custom toolbar
     * buttons; EXTRA_ROOM is only set for moderators, so for other users both branches are skipped
     * even when an event arrives.
     */
    private val buttonReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val data = BroadcastEvent(intent).data
            val room = this@CallActivity.intent.getStringExtra(EXTRA_ROOM)
            if (data?.get("id") == GuestLink.BUTTON && room != null) {
                GuestLink.make(this@CallActivity, Uri.parse(room))
            }
            if (data?.get("id") == OwnRecord.BUTTON && room != null) {
                // the recording button in the toolbar
                OwnRecord.pressed(this@CallActivity, Uri.parse(room))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // the call mark over Jitsi's toolbar, with an optional caption
        val mark = intent.getStringExtra(EXTRA_MARK)
        // Converts density-independent pixels to whole pixels, truncating; at density 2.0, dp(26f)
        // is 52 and dp(14f) is 28.
        fun dp(value: Float) =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                resources.displayMetrics,
            ).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.START
            // the overlay doesn't intercept touches, so the controls
            // underneath it stay reachable
            isClickable = false
            isFocusable = false
            // Screen readers skip both the mark and the caption.
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            addView(
                ImageView(this@CallActivity).apply {
                    setImageResource(R.drawable.call_mark)
                    adjustViewBounds = true
                    alpha = 0.9f
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    dp(26f),
                ),
            )
            // the caption under the mark
            if (mark != null) {
                addView(
                    TextView(this@CallActivity).apply {
                        text = "● $mark"
                        setTextColor(Color.WHITE)
                        alpha = 0.85f
                        textSize = 10f
                        typeface = Typeface.DEFAULT_BOLD
                        setShadowLayer(4f, 0f, 1f, 0x99000000.toInt())
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = dp(4f) },
                )
            }
        }
        // Layers the box over the existing content in the root frame, with fixed margins until
        // placeOverlay replaces them.
        addContentView(
            box,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START,
            ).apply {
                marginStart = dp(14f)
                topMargin = dp(80f)   // fallback, replaced by measured insets
            },
        )
        // place below the status bar and display cutout — measured
        // at attach and on every inset change
        fun placeOverlay() {
            // Null before the decor view is attached, in which case a 24dp status bar height is
            // assumed below.
            val insets =
                ViewCompat.getRootWindowInsets(window.decorView)
                    ?.getInsets(WindowInsetsCompat.Type.statusBars() or
                        WindowInsetsCompat.Type.displayCutout())
            // Screen y of the box's parent; subtracting it turns the screen-based inset into a
            // margin inside that parent. At density 2.0 with a 48px inset, a parent at y 0 gives
            // 120+48-0 = 168px and a parent already at y 48 gives 120px; negative results clamp to
            // 0.
            val contentTop =
                IntArray(2).also { (box.parent as View).getLocationOnScreen(it) }[1]
            (box.layoutParams as FrameLayout.LayoutParams).apply {
                topMargin = (dp(60f) +
                    (insets?.top ?: dp(24f)) - contentTop).coerceAtLeast(0)
                marginStart = dp(14f) + (insets?.left ?: 0)
            }
            box.requestLayout()
        }
        // Posting defers the measurement until after the current inset dispatch, and the insets
        // are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(box) { v, insets ->
            v.post(::placeOverlay); insets
        }
        // Also runs once after the current pass, in case no inset dispatch reaches the box.
        box.post(::placeOverlay)
        // Kept so the picture-in-picture handler can hide the mark.
        overlay = box
    }

    override fun onReadyToClose() {
        // hide the content while the activity closes
        findViewById<View?>(android.R.id.content)?.visibility = View.INVISIBLE
        super.onReadyToClose()
    }

    override fun onConferenceTerminated(extraData: HashMap<String, Any>?) {
        super.onConferenceTerminated(extraData)
        // the room was ended for everyone (`conference.destroyed`): close the window
        if (extraData?.get("error") == "conference.destroyed" && !isFinishing) {
            findViewById<View?>(android.R.id.content)?.visibility = View.INVISIBLE
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so button presses are only handled while the
        // activity is started.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                buttonReceiver,
                IntentFilter(BroadcastEvent.Type.CUSTOM_BUTTON_PRESSED.action),
            )
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(buttonReceiver)
        super.onStop()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // the mark is hidden in picture-in-picture
        overlay?.visibility =
            if (isInPictureInPictureMode) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * Intent action and options extra key that CallLauncher sets when it starts this activity.
         */
        const val ACTION_CONFERENCE = "org.jitsi.meet.CONFERENCE"
        const val EXTRA_OPTIONS = "JitsiMeetConferenceOptions"
        // the room link for the host's custom toolbar buttons
        const val EXTRA_ROOM = "contact.setti.app.ROOM"
        // the caption under the mark
        const val EXTRA_MARK = "contact.setti.app.MARK"
    }
}
