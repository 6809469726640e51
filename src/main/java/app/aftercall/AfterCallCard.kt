/*
 * Shows a call's number in a non-focusable overlay window and fills in the caller's name once a
 * background lookup through CallerIdApi returns. showCard adds the window and keeps its view. The
 * close and ignore buttons both go through closeCard, which removes the window and calls onClose.
 * The ignore button first stores the normalized number in CallerIdStore.
 */
package app.aftercall

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.lanlaria.R

/** The card shown over other apps after a call, with the caller's number and name. */
class AfterCallCard(
    private val context: Context,
    private val store: CallerIdStore,
    private val api: CallerIdApi,
    private val call: CallRecord,
    private val onClose: () -> Unit,
) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Non-null only from showCard until the first closeCard.
     */
    private var view: View? = null

    fun showCard() {
        val card = LayoutInflater.from(context).inflate(R.layout.after_call_card, null)
        val nameView = card.findViewById<TextView>(R.id.card_name)!!
        card.findViewById<TextView>(R.id.card_number)!!.text = call.number
        card.findViewById<View>(R.id.card_close)!!.setOnClickListener { closeCard() }
        card.findViewById<View>(R.id.card_ignore)!!.setOnClickListener {
            store.ignore(PhoneFormatter.normalize(call.number))
            closeCard()
        }
        // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O (API 26); older releases
        // take TYPE_PHONE.
        val type =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }
        // Full width and as tall as its content; FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath.
        val params =
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            )
        windowManager.addView(card, params)
        view = card

        // The lookup goes over the network, so it runs off the main thread.
        Thread {
            // A null from the lookup, meaning no name or no server, shows the unknown-caller
            // string instead.
            val name = api.lookupName(call.number) ?: context.getString(R.string.card_unknown_caller)
            // post moves the text change onto the view's UI thread, since this runs on the lookup
            // thread.
            card.post { nameView.text = name }
        }.start()
    }

    fun closeCard() {
        // Clearing view before removing it makes a second close return here, so onClose runs at
        // most once per shown card.
        val card = view ?: return
        view = null
        windowManager.removeView(card)
        onClose()
    }
}
