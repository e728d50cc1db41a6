/*
 * Forwards each AppBarLayout offset callback, unchanged, to a wrapped lambda.
 */
package org.jetbrains.anko.design

import android.support.design.widget.AppBarLayout

// Adapts a Kotlin function to AppBarLayout.OnOffsetChangedListener.
private class OffsetChangedListenerSam(private val function: (AppBarLayout?, Int) -> Unit) : AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(layout: AppBarLayout?, offset: Int) {
        // The layout argument is passed through even when null.
        function(layout, offset)
    }
}
