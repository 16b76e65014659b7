/*
 * Stores one boolean preference from a coroutine launched on the given scope, so the caller never
 * waits for storage.
 */
package buzz.flicka.app.ui.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun saveBool(
  scope: CoroutineScope,
  dataStore: DataStore<Preferences>,
  key: Preferences.Key<Boolean>,
  value: Boolean,
) {
  // The call returns at once, before the edit finishes. The edit replaces any value already saved
  // under the key.
  scope.launch { dataStore.edit { it[key] = value } }
}
