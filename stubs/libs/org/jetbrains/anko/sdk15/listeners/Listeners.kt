// Stand-in for Anko's sdk15 onClick listener helper.
package org.jetbrains.anko.sdk15.listeners

import android.view.View

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener { l(it) }
