package com.valrebex.player.extensions

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Tells single taps from double taps on the view; the single tap waits until no second tap came.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.onTapListener(onSingleTap: () -> Unit, onDoubleTap: () -> Unit) {
    val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Without true from onDown, the detector gets no later events of the gesture and taps are
        // never recognised.
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            onDoubleTap()
            return true
        }
    })
    // The detector's result is returned; because onDown returns true, the view consumes every
    // gesture.
    setOnTouchListener { _, event -> detector.onTouchEvent(event) }
}
