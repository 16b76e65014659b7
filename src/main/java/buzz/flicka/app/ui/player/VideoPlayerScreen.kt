/*
 * A full-screen video player built with Compose around a Media3 ExoPlayer. All playback UI state
 * is held in remembered values, and a keyed LaunchedEffect passes setters for that state to
 * openPlayback, which loads the content, may set an access decision and installs the player. While
 * a decision is pending, the access gate replaces the whole screen; leaving the gate with access
 * granted bumps reloadKey so the load runs again. Disposable effects handle the window,
 * orientation, audio focus and a noisy-audio receiver, undoing each on disposal, and a last effect
 * releases the player.
 */
package buzz.flicka.app.ui.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.AccessDecision
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.data.playback.PlaybackRepository
import buzz.flicka.app.ui.access.AccessGateScreen
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.netflixRed

/**
 * Composes the player for one item; contentType and episodeId go to openPlayback to choose what
 * loads. onBack exits, while onSignIn and onSubscribe are reached from the access gate and the
 * dialogs, and both default to doing nothing.
 */
@Composable
fun VideoPlayerScreen(
    contentId: String,
    contentType: String,
    episodeId: String? = null,
    onBack: () -> Unit,
    onSignIn: () -> Unit = {},
    onSubscribe: () -> Unit = {}
) {
    // Read once and captured by the effects and callbacks below; findActivity unwraps it to reach
    // the window and to request orientation.
    val context = LocalContext.current
    val view = LocalView.current
    // Each repository is remembered so one instance lives as long as this screen stays composed,
    // instead of a new one on every recomposition.
    val playbackRepository = remember { PlaybackRepository() }
    val catalogueRepository = remember { CatalogueRepository() }
    val accessControlRepository = remember { AccessControlRepository() }
    // Only openPlayback writes this, through setMovie, and it is handed to the access gate, so it
    // can still be null when the gate appears.
    var movie by remember { mutableStateOf<MovieItem?>(null) }
    // A non-null value switches the whole screen to the access gate; clearing it brings the player
    // back.
    var accessDecision by remember { mutableStateOf<AccessDecision?>(null) }
    // Its value is never read for meaning: each increment is a new key for the load effect, so
    // openPlayback runs again. The gate, the retry button and openPlayback's own setter all change
    // it.
    var reloadKey by remember { mutableIntStateOf(0) }
    // Starts true so the spinner shows and the video surface stays out of composition until the
    // first load sets it false.
    var isPreparing by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The one player this screen owns. The audio listener, the noisy receiver, the dialogs and the
    // tap handler all reach it through this state, and the cleanup effect releases it and sets it
    // back to null.
    var player by remember { mutableStateOf<ExoPlayer?>(null) }
    var title by remember { mutableStateOf("Blood Red Sky") }
    var metaLine by remember { mutableStateOf("Movie · 2h 1min") }
    // Starts true and is a key of both the progress and the auto-hide effects, so every play or
    // pause change restarts them.
    var isPlaying by remember { mutableStateOf(true) }
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    var isBuffering by remember { mutableStateOf(false) }
    // The scrub position is held here and handed to the controls overlay, which reports changes
    // back through onScrubProgressChange.
    var scrubProgress by remember { mutableFloatStateOf(0f) }
    // Controls start visible; the auto-hide effect and the tap handler are the only code given a
    // setter for this flag.
    var controlsVisible by remember { mutableStateOf(true) }
    // While true, the side panel takes the place of the controls overlay, so at most one of the
    // two is on screen.
    var showSidePanel by remember { mutableStateOf(false) }
    var playbackSpeed by remember { mutableFloatStateOf(1f) }
    var qualityLabel by remember { mutableStateOf("Auto") }
    var showQualityDialog by remember { mutableStateOf(false) }
    var showSubtitleDialog by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // retryCount and isRetrying are only written by openPlayback through its setters; isRetrying
    // also keeps the spinner up.
    var retryCount by remember { mutableIntStateOf(0) }
    var isRetrying by remember { mutableStateOf(false) }
    // Written by openPlayback; the access re-check effect is keyed on it, so that effect runs
    // again when the value changes.
    var playerReady by remember { mutableStateOf(false) }
    // Only watchManagedCastPlayer sets this to true; it opens the dialog near the end, which can
    // only be closed with its buttons.
    var showUnavailableDialog by remember { mutableStateOf(false) }
    // The countdown dialog needs both this flag and a non-null nextEpisode; openPlayback sets both
    // through its setters.
    var showNextEpisodeCountdown by remember { mutableStateOf(false) }
    var nextEpisode by remember { mutableStateOf<EpisodeItem?>(null) }
    // The episode playing: keyed on the parameter, so a new episodeId resets it, and the next
    // episode replaces it. "none" is treated the same as null, meaning no episode.
    var selectedSubtitleLanguage by remember(episodeId) {
        mutableStateOf(episodeId.takeIf { it != null && it != "none" })
    }

    // ─── Keep the screen on and hide the system bars while playing ─────────
    DisposableEffect(view) {
        // The activity is found by unwrapping the context. If none is found, the window is null
        // and every window step is skipped, both here and on disposal.
        val window: Window? = context.findActivity()?.window
        // Keeps the display awake while this effect is active; the flag is cleared again on
        // disposal.
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (window != null) {
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            // Hidden bars can be pulled back for a moment by a swipe and then hide again, so the
            // user can reach them without leaving immersive mode.
            insetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            // Lets content draw behind where the bars were instead of leaving insets; the branding
            // box uses statusBarsPadding to stay clear of that area.
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        // Undoes each window change: the screen-on flag is cleared, the bars are shown and insets
        // are fitted again, so the rest of the app gets the window back as it was.
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (window != null) {
                WindowCompat.getInsetsController(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
                WindowCompat.setDecorFitsSystemWindows(window, true)
            }
        }
    }

    // A local flag that only the controls overlay toggles; the toggle callback turns it into an
    // orientation request.
    var isFullscreen by remember { mutableStateOf(false) }

    // ─── Restore the orientation when leaving the player ──────────────────
    DisposableEffect(Unit) {
        // Whatever the fullscreen toggle last requested, leaving this screen hands orientation
        // back by setting UNSPECIFIED.
        onDispose {
            context.findActivity()?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // ─── Audio focus + transient interruption ─────────────────────────────
    val audioManager = remember {
        // Remembered so the same manager both requests focus and abandons it in the effect below.
        context.getSystemService(Context.AUDIO_SERVICE)
            as AudioManager
    }
    DisposableEffect(Unit) {
        // The listener reads the player state at callback time, so it acts on whichever player is
        // current and does nothing while it is null.
        val focusChangeListener =
            AudioManager.OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    // Both permanent and short focus losses pause playback; neither releases the
                    // player.
                    AudioManager.AUDIOFOCUS_LOSS,
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
                        player?.pause()
                    // A duck request lowers the volume to 30% instead of pausing; the next focus
                    // gain puts it back to full.
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                        player?.volume = 0.3f
                    // Regaining focus restores the volume and resumes playback, which also undoes
                    // a pause caused by either loss case above.
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        player?.volume = 1f
                        player?.play()
                    }
                }
            }
        // Requests long-lived media focus for movie content. Accepting delayed gain means a
        // request made while another app holds focus can be granted later, arriving at the
        // listener as AUDIOFOCUS_GAIN.
        val request = AudioFocusRequest.Builder(
            AudioManager.AUDIOFOCUS_GAIN
        )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            )
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(focusChangeListener)
            .build()
        audioManager.requestAudioFocus(request)
        onDispose {
            // Focus must be abandoned with the same request object, which is why the request is
            // built inside the effect and captured by onDispose.
            audioManager.abandonAudioFocusRequest(request)
        }
    }

    // ─── Pause when the audio output becomes noisy ────────────────────────────
    // Android broadcasts ACTION_AUDIO_BECOMING_NOISY when, for example,
    // headphones are disconnected; playback is paused right away.
    DisposableEffect(Unit) {
        // The receiver reads the player state when the broadcast arrives, so it pauses the current
        // player, or does nothing if there is none.
        val becomingNoisyReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // The filter already limits deliveries to this action; the check keeps any other
                // intent from pausing playback.
                if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                    player?.pause()
                }
            }
        }
        val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        // Registering and unregistering on the same context inside one effect pairs every
        // registration with exactly one unregister.
        context.registerReceiver(becomingNoisyReceiver, filter)
        onDispose {
            context.unregisterReceiver(becomingNoisyReceiver)
        }
    }

    // ─── Load content, check access and prepare playback ─────────────────
    LaunchedEffect(contentId, selectedSubtitleLanguage, reloadKey) {
        // Re-runs whenever the content, the episode or reloadKey changes. Bumping
        // reloadKey is how retry paths force a fresh load.
        openPlayback(
            catalogueRepository = catalogueRepository,
            contentId = contentId,
            contentType = contentType,
            context = context,
            accessControlRepository = accessControlRepository,
            playbackRepository = playbackRepository,
            selectedSubtitleLanguage = selectedSubtitleLanguage,
            setLoading = { isPreparing = it },
            setError = { errorMessage = it },
            setAccessDecision = { accessDecision = it },
            setRetryCount = { retryCount = it },
            setRetrying = { isRetrying = it },
            setSelectedSubtitleLanguage = { selectedSubtitleLanguage = it },
            setMovie = { movie = it },
            setTitle = { title = it },
            setMetaLine = { metaLine = it },
            setReady = { playerReady = it },
            coroutineScope = coroutineScope,
            setPlayer = { player = it },
            setIsPlaying = { isPlaying = it },
            setDuration = { durationMs = it },
            setReloadKey = { reloadKey = it },
            setNextEpisode = { nextEpisode = it },
            setShowNextEpisodeCountdown = { showNextEpisodeCountdown = it }
        )
    }

    // While a decision is pending, the gate takes over the screen. Each way out of the gate clears
    // the decision first; granting access also bumps reloadKey so openPlayback runs again.
    if (accessDecision != null) {
        AccessGateScreen(
            item = movie,
            decision = accessDecision!!,
            onNavigateToAuth = {
                accessDecision = null
                onSignIn()
            },
            onNavigateToSubscription = {
                accessDecision = null
                onSubscribe()
            },
            onBack = onBack,
            onAccessGranted = {
                accessDecision = null
                reloadKey++
            }
        )
        // Returning here keeps everything below out of composition; effects that were composed
        // earlier are disposed, so the cleanup below releases any player already built.
        return
    }

    // A snapshot of the player used as an effect key, so the progress and re-check effects restart
    // whenever a different instance is installed.
    val currentPlayer = player

    // Track playback progress
    LaunchedEffect(currentPlayer, isPlaying, contentId, contentType, selectedSubtitleLanguage) {
        // Restarts on a new player, a play or pause change, or different content, and the previous
        // run is cancelled first. It gets the snapshot, not the state, and writes progress back
        // through the four setters.
        updatePlaybackProgress(
            catalogueRepository,
            contentId,
            contentType,
            selectedSubtitleLanguage,
            currentPlayer,
            { isBuffering = it },
            { positionMs = it },
            { durationMs = it },
            { isPlaying = it }
        )
    }

    // Re-check access once the player is ready
    LaunchedEffect(currentPlayer, playerReady) {
        // getPlayer reads the state each time it is called rather than the snapshot, so later
        // calls see a replacement player. refreshManagedStatus is the repository's subscription
        // check.
        watchManagedCastPlayer(
            refreshManagedStatus = accessControlRepository::checkSubscriptionActive,
            playerReady = playerReady,
            getPlayer = { player },
            showUnavailableDialog = { showUnavailableDialog = it }
        )
    }

    // Auto-hide controls
    LaunchedEffect(controlsVisible, isPlaying, showSidePanel) {
        // Any change to visibility, play state or the side panel cancels the running effect and
        // starts it again with fresh values, so a tap or a pause begins the run anew.
        autoHideControlsEffect(
            controlsVisible = controlsVisible,
            isPlaying = isPlaying,
            showSidePanel = showSidePanel,
            setControlsVisible = { controlsVisible = it }
        )
    }

    // Cleanup
    DisposableEffect(Unit) {
        // Releases the player when the screen leaves composition. Setting the state to null turns
        // later calls from the audio listener, the receiver or the dialogs into no-ops through
        // their ?. calls.
        onDispose {
            player?.release()
            player = null
        }
    }

    // Subtitle languages from player tracks, read again once preparing ends and the tracks are known
    val subtitleLanguages = remember(currentPlayer, isPreparing) {
        // Each text group gives the language of its first track, or the track id when there is no
        // language; groups with neither are dropped and duplicates are merged. Keyed on
        // isPreparing, so the list is rebuilt once preparing ends. Example: groups en, en, fr give
        // [en, fr].
        currentPlayer?.currentTracks?.groups
            ?.filter { it.type == C.TRACK_TYPE_TEXT }
            ?.mapNotNull { group ->
                val format = group.getTrackFormat(0)
                format.language ?: format.id
            }
            ?.distinct()
            ?: emptyList()
    }

    // Declared inside the composable, so it is visible only here. groupIndex points into
    // currentTracks.groups so the quality dialog can find the group again.
    data class VideoTrackInfo(
        val label: String,
        val height: Int,
        val groupIndex: Int,
        val trackIndex: Int
    )

    // Available video tracks (resolutions) from player
    val videoTrackOptionsData = remember(currentPlayer, isPreparing) {
        /**
         * flatMapIndexed keeps each group's position in the full groups list, non-video groups
         * included, because the override step looks the group up by that index.
         */
        currentPlayer?.currentTracks?.groups
            ?.flatMapIndexed { groupIndex, group ->
                if (group.type != C.TRACK_TYPE_VIDEO) {
                    // Non-video groups add no options but still take an index, which keeps the
                    // indices aligned with currentTracks.groups.
                    emptyList()
                } else {
                    (0 until group.length).mapNotNull { trackIndex ->
                        val format = group.getTrackFormat(trackIndex)
                        val height = format.height
                        // A format with an unknown height reports a non-positive value and is
                        // skipped, since no label such as 720p can be made for it.
                        if (height > 0) {
                            VideoTrackInfo(
                                label = "${height}p",
                                height = height,
                                groupIndex = groupIndex,
                                trackIndex = trackIndex
                            )
                        } else {
                            null
                        }
                    }
                }
            }
            ?.sortedByDescending { it.height }
            ?: emptyList()
    }

    // Children are drawn in order, so later ones sit above the video: spinner, error, branding,
    // then the side panel or the controls.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // ── Video surface ─────────────────────────────────────────────────────
        if (player != null && !isPreparing) {
            // The factory runs once per view creation and binds whatever player exists at that
            // moment; update binds a player that replaces it (the next episode, a reload). The view
            // is only created once a player exists and preparation has finished.
            // Built-in controls are off because the Compose overlay below draws its own.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        this.player = player
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        useController = false
                    }
                },
                update = { view -> view.player = player },
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // pointerInput(Unit) never restarts, so the tap handler gets providers
                        // that read state at event time instead of values captured at first
                        // composition.
                        handlePlayerTaps(
                            playerProvider = { player },
                            positionProvider = { positionMs },
                            durationProvider = { durationMs },
                            sidePanelProvider = { showSidePanel },
                            controlsProvider = { controlsVisible },
                            setPosition = { positionMs = it },
                            setControlsVisible = { controlsVisible = it }
                        )
                    }
            )
        }

        // ── Loading overlay ───────────────────────────────────────────────────
        if (isPreparing || isRetrying) {
            // Shown while the first load or a retry is in progress; it is drawn independently of
            // the error overlay.
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = netflixRed
            )
        }

        // ── Error overlay ─────────────────────────────────────────────────────
        if (errorMessage != null) {
            // Shown whenever openPlayback sets a message; it does not remove the video surface or
            // the controls.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = netflixRed
                )
                Spacer(Modifier.height(12.dp))
                Text("Playback Unavailable", color = Color.White, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                // This column is only composed when errorMessage is non-null; the elvis fallback
                // just satisfies the nullable type.
                Text(
                    errorMessage ?: "",
                    color = Color.Gray,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(16.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Exit leaves through onBack without changing any playback state.
                    OutlinedButton(
                        onClick = onBack,
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.3f)),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color.White
                        )
                    ) {
                        exitButtonLabel()
                    }
                    // Retry clears the message, shows the spinner and bumps reloadKey so the load
                    // effect runs openPlayback again.
                    Button(
                        onClick = {
                            errorMessage = null
                            isPreparing = true
                            reloadKey++
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = netflixRed
                        )
                    ) {
                        retryButtonLabel()
                    }
                }
            }
        }

        // ── Branding overlay — top-right corner of video ─────────────
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 16.dp, end = 16.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.Black.copy(alpha = 0.55f))
                .then(
                    Modifier.border(
                        BorderStroke(0.5.dp, Color.White.copy(alpha = 0.15f)),
                        RoundedCornerShape(6.dp)
                    )
                )
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            // A fixed label in the top-right corner, drawn whether or not the controls are
            // visible; statusBarsPadding keeps it below the bar area that the window effect lets
            // content draw under.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "STREAMIX",
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black,
                    color = netflixRed
                )
                Spacer(modifier = Modifier.width(3.dp))
                Text(
                    text = "· www.streamix.example",
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color.White.copy(alpha = 0.85f)
                )
            }
        }

        // ── Side panel (left) ─────────
        if (showSidePanel) {
            // Composed only while the side panel is open, and even then it fades with
            // controlsVisible, so auto-hide hides it too. Its toggle flips the flag to false,
            // which brings the controls overlay back.
            AnimatedVisibility(
                visible = controlsVisible,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 24.dp),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                sidePanelContent(
                    showSidePanel = showSidePanel,
                    onToggle = { showSidePanel = !showSidePanel }
                )
            }
        }

        // ── Controls overlay ──────────────────────────────────────────────────
        if (!showSidePanel) {
            // Composed only when the side panel is closed; it fades in and out with
            // controlsVisible.
            AnimatedVisibility(
                visible = controlsVisible,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The overlay gets current values plus callbacks that write back into this
                // screen's state. The fullscreen toggle asks for landscape when entering
                // fullscreen and UNSPECIFIED when leaving, the same value the orientation effect
                // restores on disposal.
                controlsOverlay(
                    onBack = onBack,
                    player = player,
                    title = title,
                    metaLine = metaLine,
                    context = context,
                    playbackSpeed = playbackSpeed,
                    onSpeedChange = { buttonContext, player, selectedSpeed, setPlaybackSpeed ->
                        updatePlaybackSpeed(buttonContext, player, selectedSpeed, setPlaybackSpeed)
                    },
                    onShowSubtitleDialog = { showSubtitleDialog = it },
                    positionMs = positionMs,
                    isPlaying = isPlaying,
                    durationMs = durationMs,
                    isBuffering = isBuffering,
                    scrubProgress = scrubProgress,
                    onScrubProgressChange = { scrubProgress = it },
                    selectedQuality = qualityLabel,
                    onShowQualityDialog = { showQualityDialog = it },
                    onShowSidePanel = { showSidePanel = it },
                    isFullscreen = isFullscreen,
                    onToggleFullscreen = { newFullscreen ->
                        isFullscreen = newFullscreen
                        val activity = context.findActivity()
                        if (newFullscreen) {
                            activity?.requestedOrientation = (
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            )
                        } else {
                            activity?.requestedOrientation = (
                                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                            )
                        }
                    }
                )
            }
        }
    }

    // The choices come from videoTrackOptionsData; qualityLabel only records the choice for
    // highlighting and is never read back from the player.
    if (showQualityDialog) {
        AlertDialog(
            onDismissRequest = { showQualityDialog = false },
            confirmButton = {
                qualityConfirmButton(onDismiss = { showQualityDialog = false })
            },
            title = { qualityDialogTitle() },
            text = {
                Column {
                    Text(
                        "Auto",
                        color = if (qualityLabel == "Auto") netflixRed else Color.White,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Auto removes every video override, so the track selector picks
                                // the resolution on its own again; buildUpon keeps all other
                                // parameters.
                                player?.let {
                                    it.trackSelectionParameters = it.trackSelectionParameters
                                        .buildUpon()
                                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                                        .build()
                                }
                                qualityLabel = "Auto"
                                showQualityDialog = false
                            }
                            .padding(vertical = 12.dp)
                    )
                    videoTrackOptionsData.forEach { option ->
                        Text(
                            option.label,
                            color = if (qualityLabel == option.label) netflixRed else Color.White,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    player?.let {
                                        // The group is found by the index stored when the options
                                        // were built, and the override pins that single track,
                                        // replacing any earlier video override. Example: choosing
                                        // 720p at group 0, track 2 overrides group 0 with track 2
                                        // only.
                                        val group = it.currentTracks.groups[option.groupIndex]
                                        it.trackSelectionParameters = it.trackSelectionParameters
                                            .buildUpon()
                                            .setOverrideForType(
                                                TrackSelectionOverride(
                                                    group.mediaTrackGroup,
                                                    option.trackIndex
                                                )
                                            )
                                            .build()
                                    }
                                    // The label is set even when there is no player, in which case
                                    // nothing about playback changes.
                                    qualityLabel = option.label
                                    showQualityDialog = false
                                }
                                .padding(vertical = 12.dp)
                        )
                    }
                }
            },
            containerColor = flickaSurface
        )
    }

    if (showSubtitleDialog) {
        // Remembered inside the if block, so it leaves composition when the dialog closes and
        // starts again at null, meaning none, each time the dialog opens.
        var selectedSubtitle by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { showSubtitleDialog = false },
            confirmButton = {
                subtitleConfirmButton(onDismiss = { showSubtitleDialog = false })
            },
            title = { subtitleDialogTitle() },
            text = {
                subtitleOptions(
                    subtitleLanguages = subtitleLanguages,
                    selectedSubtitle = selectedSubtitle,
                    onSelectNone = {
                        selectedSubtitle = null
                        selectSubtitleTrack(player, null)
                    },
                    onSelectLanguage = { newLanguage ->
                        selectedSubtitle = newLanguage
                        selectSubtitleTrack(player, newLanguage)
                    }
                )
            },
            containerColor = flickaSurface
        )
    }

    // ── Playback unavailable dialog ────────────
    if (showUnavailableDialog) {
        // The dismiss request is ignored, so back presses and outside taps do nothing. Only its
        // two buttons, which get the player and a setter for the flag, can close it.
        AlertDialog(
            onDismissRequest = { /* non-dismissable */ },
            confirmButton = {
                errorConfirmButton(
                    onUpsell = onSubscribe,
                    setShowDialog = { showUnavailableDialog = it },
                    player = player
                )
            },
            dismissButton = {
                errorDismissButton(
                    onBack = onBack,
                    setShowDialog = { showUnavailableDialog = it },
                    player = player
                )
            },
            title = { errorDialogTitle() },
            text = { errorDialogText() },
            containerColor = flickaSurface
        )
    }

    // ── Next-episode countdown dialog ─────────────────────────────────────────
    if (showNextEpisodeCountdown && nextEpisode != null) {
        // Composed only while a next episode exists; the !! uses below rely on that same
        // condition.
        AlertDialog(
            onDismissRequest = { showNextEpisodeCountdown = false },
            confirmButton = {
                nextEpisodeConfirmButton(
                    onPlayNext = { episode ->
                        showNextEpisodeCountdown = false
                        onBack()
                    },
                    setShowDialog = { showNextEpisodeCountdown = it },
                    episode = nextEpisode!!
                )
            },
            dismissButton = {
                nextEpisodeDismissButton(
                    onDismiss = onSubscribe,
                    setShowDialog = { showNextEpisodeCountdown = it }
                )
            },
            title = { nextEpisodeDialogTitle() },
            text = {
                nextEpisodeText(episode = nextEpisode!!)
            },
            containerColor = flickaSurface
        )
    }
}

/**
 * An icon stacked above a small label, with the whole column clickable; the label also serves as
 * the icon's content description for accessibility.
 */
@Composable
internal fun PlayerActionButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
        Spacer(Modifier.height(4.dp))
        Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
}

// ── Helpers ───────────────────────────────────────────────────────────────────

internal fun formatDuration(millis: Long): String {
    // Negative input is clamped to zero, and milliseconds short of a whole second are dropped.
    // Example: 3725000 gives 3725 s, so hours 1, minutes (3725 % 3600) / 60 = 2 and seconds 5,
    // giving 01:02:05.
    val totalSec = (millis / 1000).coerceAtLeast(0L)
    val hours = totalSec / 3600
    val minutes = (totalSec % 3600) / 60
    val seconds = totalSec % 60
    // The hours field appears only from one hour up: 65000 ms gives 01:05, and zero or negative
    // input gives 00:00.
    return if (hours > 0) String.format("%02d:%02d:%02d", hours, minutes, seconds)
    else String.format("%02d:%02d", minutes, seconds)
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an activity. The
 * ComponentActivity case must be checked first, because an activity is itself a ContextWrapper and
 * would otherwise be unwrapped past. A context that is neither ends the walk with null.
 */
internal fun Context.findActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
