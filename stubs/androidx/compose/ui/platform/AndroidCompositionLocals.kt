// Stand-in for Android's Compose UI, which no reachable registry serves: the Android Context that
// the composition runs in. Android's ComposeView provides it; tests provide it themselves.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
