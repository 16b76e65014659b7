/*
 * Suspends until the drawer's open animation finishes, so it must be called from a coroutine.
 */
package buzz.flicka.app.ui.home

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) =
    drawerState.open()
