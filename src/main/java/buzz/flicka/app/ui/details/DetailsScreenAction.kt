package buzz.flicka.app.ui.details

import android.content.Context
import androidx.compose.runtime.MutableState

// Deferred action that keeps the details screen values it needs and runs the screen's handler on invoke.
internal class DetailsScreenAction(
    private val context: Context,
    private val flag: Boolean,
    private val onPlay: (String, String, String?) -> Unit,
    private val contentId: String,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>,
    private val fifthState: MutableState<*>,
    private val sixthState: MutableState<*>,
    private val seventhState: MutableState<*>,
    private val eighthState: MutableState<*>,
    private val ninthState: MutableState<*>,
    private val tenthState: MutableState<*>,
) : () -> Any? {

    /**
     * Each call reads the shared state holders afresh, so the handler sees the values current at
     * invoke time, not at construction.
     */
    override fun invoke(): Any? {
        // The context and callback are held for the lifetime of this object.
        return onDetailsScreenAction(
            context, flag, onPlay, contentId, firstState, secondState, thirdState, fourthState, fifthState,
            sixthState, seventhState, eighthState, ninthState, tenthState
        )
    }
}
