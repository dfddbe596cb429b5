/*
 * Stand-in for androidx.media3.ui, which no registry reachable here serves. PlayerView holds a
 * Player and shows a plain black area, since the stand-in player draws nothing; DefaultTimeBar is
 * a plain View.
 */
package androidx.media3.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    var player: Player? = null

    init {
        setBackgroundColor(Color.BLACK)
    }
}

class DefaultTimeBar(context: Context) : View(context)
