/*
 * The root of the UI. It shows the intro splash while the saved session is checked, the client
 * access screen while no client is active, and once one is, the tabs and routes of the app with
 * the mini player, the snackbars and the playlist overlays. The lambdas it hands the screens are
 * the Shell, Callback and Reference files beside it; the play actions go through the
 * play…WithPermissionCheck functions below, which ask for the notification permission once
 * before the first playback.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.Radio
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.example.data.local.TrackEntity
import com.example.data.panel.ClientAuthState
import com.example.data.panel.CloudLikeTargetType
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelRadioItem
import com.example.playback.PlaybackProgressState
import com.example.playback.PlaybackUiState
import com.example.ui.components.AddToPlaylistSheet
import com.example.ui.components.CreatePlaylistDialog
import com.example.ui.components.DeviceConnectSheet
import com.example.ui.components.PlaylistActionsDialog
import com.example.ui.components.RemoveFromPlaylistDialog
import com.example.ui.components.IntroSplash
import com.example.ui.components.PanelStatusDialog
import com.example.ui.components.PlanCheckoutSheet
import com.example.ui.components.ShareCardSheet
import com.example.ui.components.TrackArtwork
import com.example.ui.components.formatDisplayTitle
import com.example.ui.navigation.ArtistProfileRoute
import com.example.ui.navigation.CollectionDetailRoute
import com.example.ui.navigation.CollectionKind
import com.example.ui.navigation.HomeRoute
import com.example.ui.navigation.LibraryRoute
import com.example.ui.navigation.ListenerStatsRoute
import com.example.ui.navigation.LiveRadiosRoute
import com.example.ui.navigation.SearchRoute
import com.example.ui.screens.ArtistProfileScreen
import com.example.ui.screens.ClientAccessScreen
import com.example.ui.screens.ClientAccountSheet
import com.example.ui.screens.CollectionDetailScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.LibraryScreen
import com.example.ui.screens.ListenerStatsScreen
import com.example.ui.screens.LiveRadiosScreen
import com.example.ui.screens.RegistrationSuccessDialog
import com.example.ui.screens.SearchScreen
import com.example.ui.theme.CoolMist
import com.example.ui.theme.DeepNavySurface
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.MidnightAbyss
import com.example.ui.theme.SkyGlow
import com.example.ui.viewmodel.UpMusicViewModel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import com.example.ui.components.CarModeScreen
import com.example.ui.components.EqualizerSheet
import com.example.ui.components.GestureSettingsSheet
import com.example.ui.components.NowPlayingSheet
import com.example.ui.components.handleMiniPlayerDrag
import kotlin.math.roundToInt

/**
 * Picks the top-level screen from clientAuthState and hosts the parts that must stand over every
 * auth state. The caller passes a pending renew request from the expiry notification as a flag
 * plus an optional code, and is told through onPendingNotificationHandled once the checkout has
 * been opened for it, so it can reset that request.
 */
@Composable
fun UpMusicRoot(
    viewModel: UpMusicViewModel,
    hasPendingNotificationRenew: Boolean,
    pendingNotificationCode: String?,
    onPendingNotificationHandled: () -> Unit
) {
    // The no-argument collectAsStateWithLifecycle works only on a StateFlow. Collection pauses
    // while the lifecycle is below STARTED, and each new value recomposes the root.
    val clientAuthState by viewModel.clientAuthState.collectAsStateWithLifecycle()
    val statusMessage by viewModel.statusMessage.collectAsStateWithLifecycle()
    // One host state is created here and shared by both Scaffolds, the access screen's and the
    // shell's. A message from the status effect therefore appears in whichever of the two is on
    // screen, and the shell's copy snackbar uses the same host.
    val snackbarHostState = remember { SnackbarHostState() }
    // The lifecycle effect below is keyed on this owner. If the owner changes, the old effect's
    // disposal runs and a new observer is registered on the new owner.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Foreground for the gesture sensors; the playback session is saved whenever the app stops.
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME re-checks the expiry banner each time the app comes back to the front. ON_STOP
        // clears the foreground flag before persisting the session. Every other event, such as
        // ON_PAUSE or ON_DESTROY, falls to the else branch and is ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.setAppForeground(true)
                Lifecycle.Event.ON_RESUME -> viewModel.refreshExpiryBannerVisibility()
                Lifecycle.Event.ON_STOP -> {
                    viewModel.setAppForeground(false)
                    viewModel.persistPlaybackSession()
                }
                else -> Unit
            }
        }
        // A lifecycle registry replays the events up to its current state to a newly added
        // observer. So setAppForeground(true) and the banner check run at once when the root joins
        // composition while the app is already started or resumed.
        lifecycleOwner.lifecycle.addObserver(observer)
        // This call is the last expression, so its result is the effect's DisposableEffectResult.
        // Compose runs it when lifecycleOwner changes or when the root leaves composition, and the
        // observer is handed to it for that step.
        AppForegroundDisposable(viewModel, lifecycleOwner, observer)
    }

    // Keyed on the message text. A null value returns at once. A different non-null value arriving
    // mid-display cancels this run and restarts with the new text, which skips the old run's
    // clearStatusMessage. Because a StateFlow drops equal values, the same text posted again
    // before it is cleared starts nothing new. Once it has been cleared back to null, the same
    // text shows again.
    LaunchedEffect(statusMessage) {
        // Null means nothing to show; this is also the state just after clearStatusMessage runs,
        // which restarts the effect and exits here.
        val message = statusMessage ?: return@LaunchedEffect
        showSnackbarFirst(snackbarHostState, message)
        viewModel.clearStatusMessage()
    }

    // A renew request from the expiry notification opens the plans checkout with its code.
    LaunchedEffect(hasPendingNotificationRenew, pendingNotificationCode) {
        // While the flag is false this does nothing. When it is true, the checkout opens with the
        // code, which may be null, and then the caller is notified. If the caller left the flag
        // true, a later change of the code alone would run the effect again and reopen the
        // checkout.
        if (hasPendingNotificationRenew) {
            viewModel.openPlansCheckoutSheet(pendingNotificationCode)
            onPendingNotificationHandled()
        }
    }

    // Binding auth here lets the Active branch smart-cast and read its client. Checking shows the
    // splash. Every state other than Checking and Active lands in the else branch, which hands the
    // state to ClientAccessScreen to choose its own form.
    when (val auth = clientAuthState) {
        ClientAuthState.Checking -> IntroSplash()
        is ClientAuthState.Active -> {
            // The shell is composed only while the state is Active. When logout or any other
            // change replaces that state, the shell leaves composition along with its navigation,
            // overlay flags and coroutine scope.
            UpMusicShell(viewModel, auth, snackbarHostState)
            // The dialog is composed after the shell, so it sits over it. It stays while the
            // Active state keeps showRegistrationCodeModal set. Dismissing only calls the view
            // model, so the dialog closes only once a state with the flag off arrives.
            if (auth.showRegistrationCodeModal) {
                RegistrationSuccessDialog(
                    activationCode = auth.client.activationCode,
                    onDismiss = viewModel::dismissRegistrationCodeModal
                )
            }
        }
        else -> Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = MidnightAbyss
        ) { innerPadding ->
            ClientAccessScreen(
                authState = auth,
                onActivate = viewModel::activateClientWithCode,
                onSendEmailCode = viewModel::sendRegistrationEmailCode,
                onChangeEmail = viewModel::resetRegistrationEmailVerification,
                onRegister = viewModel::registerNewClient,
                onClearError = viewModel::clearClientAuthError,
                onOpenPlans = viewModel::openPlansCheckoutSheet,
                onVerifyAccess = { viewModel.refreshClientStatus(force = true, showToast = true) },
                onSwitchCode = viewModel::switchToCodeEntry,
                onLogout = viewModel::logoutClient,
                modifier = Modifier.padding(innerPadding)
            )
        }
    }

    // The plans checkout and the panel's dialogs stand over the access screen as over the app.
    val planCheckoutState by viewModel.planCheckoutState.collectAsStateWithLifecycle()
    // These reads sit after the when, so the checkout sheet and the panel dialog are composed in
    // every auth state. That includes the splash while the state is still Checking.
    val panelState by viewModel.panelState.collectAsStateWithLifecycle()
    val dismissedOptionalUpdateKey by viewModel.dismissedOptionalUpdateKey.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    // Resolved here during composition, because stringResource is composable and cannot be called
    // inside the copy lambda that uses the text.
    val copiedMessage = stringResource(R.string.client_account_copied)
    // The sheet shows only while planCheckoutState says it is visible. onGenerateCheckout hands
    // the view model the URI opener so it can open the payment page itself. onCopyPixCode copies
    // the code and reports through statusMessage, which the effect above turns into a snackbar.
    if (planCheckoutState.isVisible) {
        PlanCheckoutSheet(
            state = planCheckoutState,
            onDismiss = viewModel::closePlansCheckoutSheet,
            onRefreshPlans = viewModel::refreshCheckoutPlans,
            onSelectPlan = viewModel::selectCheckoutPlan,
            onSelectPaymentMethod = viewModel::selectCheckoutPaymentMethod,
            onActivationCodeChange = viewModel::updateCheckoutActivationCode,
            onPartnerCodeChange = viewModel::updateCheckoutPartnerCodeInput,
            onBindPartner = viewModel::submitCheckoutBindPartner,
            onGenerateCheckout = { viewModel.startPlanCheckout(onOpenExternalUrl = uriHandler::openUri) },
            onOpenUrl = uriHandler::openUri,
            onCopyPixCode = { code ->
                clipboard.setText(AnnotatedString(code))
                viewModel.showStatusMessage(copiedMessage)
            },
            onCheckPayment = viewModel::checkPaymentOrderNow,
            onVerifyAccess = viewModel::verifyCheckoutAccessNow,
            onBackToPlans = viewModel::backToCheckoutPlanSelection,
            onEnterWithCode = viewModel::completeCheckoutWithCode
        )
    }
    // Called with no visibility check of its own here, so whether anything shows rests only on
    // panelState and the dismissed update key. onLater stores the dismissal in the view model, and
    // the new key comes back through dismissedOptionalUpdateKey.
    PanelStatusDialog(
        panelState = panelState,
        dismissedOptionalUpdateKey = dismissedOptionalUpdateKey,
        onUpdate = uriHandler::openUri,
        onRetry = { viewModel.syncPanelCatalog(showToastOnSuccess = true) },
        onLater = viewModel::dismissOptionalUpdatePrompt
    )
}

/** The app once a client is active: the tabs, their routes, the mini player and the overlays. */
@Composable
private fun UpMusicShell(
    viewModel: UpMusicViewModel,
    auth: ClientAuthState.Active,
    snackbarHostState: SnackbarHostState
) {
    // Used only by the notification permission check, through every play…WithPermissionCheck
    // callback built below.
    val context = LocalContext.current
    // This scope belongs to the shell's composition. Coroutines started on it, such as the artist
    // load and the copy snackbar, are cancelled when the shell leaves, for example after logout.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current
    // The controller lives as long as the shell. After a logout and a new login a fresh controller
    // starts again at HomeRoute with an empty back stack.
    val navController = rememberNavController()
    // The result callback is empty, so the user's answer is ignored and playback goes on whether
    // or not the permission is granted.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // A single MutableState shared by every play callback, so the dialog is asked for at most once
    // across all screens while this state lives. rememberSaveable keeps it through activity
    // recreation, but a new shell after a new login starts again from false.
    val askedNotificationPermission = rememberSaveable { mutableStateOf(false) }

    // Each of these flows recomposes the shell on change. Its values reach the current screen and
    // the overlays only as parameters, so screens hold no view-model state of their own.
    val playbackState by viewModel.playbackState.collectAsStateWithLifecycle()
    val playbackProgress by viewModel.playbackProgress.collectAsStateWithLifecycle()
    val subscriptionExpiryState by viewModel.subscriptionExpiryState.collectAsStateWithLifecycle()
    val panelState by viewModel.panelState.collectAsStateWithLifecycle()
    val homeState by viewModel.homeState.collectAsStateWithLifecycle()
    val libraryState by viewModel.libraryState.collectAsStateWithLifecycle()
    val listenerStatsState by viewModel.listenerStatsState.collectAsStateWithLifecycle()
    val liveRadiosState by viewModel.liveRadiosState.collectAsStateWithLifecycle()
    val artistProfileState by viewModel.artistProfileState.collectAsStateWithLifecycle()
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    val searchHistory by viewModel.searchHistory.collectAsStateWithLifecycle()
    val searchFilter by viewModel.searchFilter.collectAsStateWithLifecycle()
    val libraryTab by viewModel.libraryTab.collectAsStateWithLifecycle()
    val downloadedTrackIds by viewModel.downloadedTrackIds.collectAsStateWithLifecycle()
    val activeDownloads by viewModel.activeDownloads.collectAsStateWithLifecycle()
    val vaultUsedBytes by viewModel.vaultUsedBytes.collectAsStateWithLifecycle()
    val audioEffectsState by viewModel.audioEffectsState.collectAsStateWithLifecycle()
    val gestureSettings by viewModel.gestureSettings.collectAsStateWithLifecycle()
    val cloudLikes by viewModel.cloudLikesState.collectAsStateWithLifecycle()

    // Open state of the overlays. The now-playing sheet, the share sheets and the gesture settings
    // open on these flags.
    var showNowPlaying by rememberSaveable { mutableStateOf(false) }
    var showAccountSheet by rememberSaveable { mutableStateOf(false) }
    var showDeviceSheet by rememberSaveable { mutableStateOf(false) }
    var showGestureSettings by rememberSaveable { mutableStateOf(false) }
    var showCreatePlaylist by rememberSaveable { mutableStateOf(false) }
    var showShareRecap by rememberSaveable { mutableStateOf(false) }
    // These two use plain remember, so unlike the saveable flags they reset to null when the
    // activity is recreated. A non-null value is what opens the add-to-playlist sheet or the share
    // sheet.
    var addToPlaylistTrack by remember { mutableStateOf<TrackEntity?>(null) }
    var shareTrack by remember { mutableStateOf<TrackEntity?>(null) }
    var showEqualizer by rememberSaveable { mutableStateOf(false) }
    var showCarMode by rememberSaveable { mutableStateOf(false) }

    // Null while no track is loaded. Screens compare it with each row's id, together with
    // isPlaying, to mark the playing row.
    val currentTrackId = playbackState.currentTrack?.id
    val isPlaying = playbackState.isPlaying
    // Navigation helpers shared by every screen. Now playing also uses openArtist, and it closes
    // itself first so the artist screen is not left hidden under the sheet.
    val openArtist: (String) -> Unit = { name -> navController.navigate(ArtistProfileRoute(name)) }
    val openCollection: (CollectionKind, String, String) -> Unit = { kind, key, title ->
        navController.navigate(CollectionDetailRoute(kind, key, title))
    }
    // These only record the chosen track. The sheets near the end of the shell read that state and
    // set it back to null when they close.
    val addToPlaylist: (TrackEntity) -> Unit = { addToPlaylistTrack = it }
    val share: (TrackEntity) -> Unit = { shareTrack = it }

    // Built once per shell. The list order is the bar's left-to-right order, and each test tag
    // gives UI tests a handle on its tab.
    val tabs = remember {
        listOf(
            NavTabItem(HomeRoute, R.string.nav_home, Icons.Rounded.Home, Icons.Outlined.Home, "tab_home"),
            NavTabItem(SearchRoute, R.string.nav_search, Icons.Rounded.Search, Icons.Outlined.Search, "tab_search"),
            NavTabItem(LibraryRoute, R.string.nav_library, Icons.Rounded.LibraryMusic, Icons.Outlined.LibraryMusic, "tab_library"),
            NavTabItem(LiveRadiosRoute, R.string.nav_live_radios, Icons.Rounded.Radio, Icons.Outlined.Radio, "tab_live_radios")
        )
    }
    // Observed as state, so each tab's selected flag is recomputed after every navigation.
    val backStackEntry by navController.currentBackStackEntryAsState()

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MidnightAbyss,
        bottomBar = {
            Column {
                // The mini player sits above the navigation bar in the same bottom-bar column, and
                // only while a track is loaded. Its presence makes the bar taller, which raises
                // the bottom padding the screens receive as bottomInset.
                if (playbackState.currentTrack != null) {
                    // The controls come from the Shell factories. gesturesEnabled follows the
                    // gesture settings and decides whether MiniPlayer installs its drag handling
                    // at all.
                    MiniPlayer(
                        playbackState = playbackState,
                        progress = playbackProgress,
                        gesturesEnabled = gestureSettings.miniPlayerGesturesEnabled,
                        onTogglePlayPause = ShellTogglePlayPause2_2_1(viewModel),
                        onSkipNext = ShellSkipToNext2_2_5(viewModel),
                        onSkipPrevious = ShellSkipToPrevious2_2_6(viewModel),
                        onOpenNowPlaying = { showNowPlaying = true }
                    )
                }
                NavigationBar(containerColor = DeepNavySurface) {
                    tabs.forEach { tab ->
                        val selected = backStackEntry?.destination?.hierarchy?.any { it.hasRoute(tab.route::class) } == true
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                navController.navigate(tab.route) {
                                    // Popping to the start destination with saveState keeps the
                                    // back stack to the start plus one tab. For example, after
                                    // Home, then Search, then a collection, tapping Library saves
                                    // Search's stack with the collection on it. Tapping Search
                                    // later restores that collection through restoreState.
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    // Stops a second copy of a tab's route from being pushed when
                                    // the tab already on top is tapped again.
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(if (selected) tab.selectedIcon else tab.unselectedIcon, contentDescription = null) },
                            label = { Text(stringResource(tab.labelRes)) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = LuminousCyan,
                                selectedTextColor = LuminousCyan,
                                indicatorColor = ElevatedCobaltSurface,
                                unselectedIconColor = CoolMist,
                                unselectedTextColor = CoolMist
                            ),
                            modifier = Modifier.testTag(tab.testTag)
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        val bottomInset = innerPadding.calculateBottomPadding()
        // Only the top padding is applied here. Each screen gets bottomInset instead, so it can
        // pad its own scrolling content past the mini player and the navigation bar.
        NavHost(
            navController = navController,
            startDestination = HomeRoute,
            modifier = Modifier.fillMaxSize().padding(top = innerPadding.calculateTopPadding())
        ) {
            composable<HomeRoute> {
                // Play actions go through the permission-checking factories, which share the
                // launcher and the asked flag. onPlayLiveRadio adapts the two-argument live radio
                // callback by passing a null queue, since home hands over only the station. The
                // account button opens the shell's account sheet.
                HomeScreen(
                    homeState = homeState,
                    clientAuthState = auth,
                    expiryState = subscriptionExpiryState,
                    playbackState = playbackState,
                    downloadedTrackIds = downloadedTrackIds,
                    activeDownloads = activeDownloads,
                    onDismissExpiryBanner = DismissExpiryBannerForTodayCallback(viewModel),
                    onRenew = viewModel::openPlansCheckoutSheet,
                    onPlayAll = PlayAllFromHomeCallback(viewModel, context, notificationLauncher, askedNotificationPermission),
                    onPlayTrack = PlayTrackWithPermissionCheckCallback(viewModel, context, notificationLauncher, askedNotificationPermission),
                    onPlayRadio = PlayRadioWithPermissionCheckCallback(viewModel, context, notificationLauncher, askedNotificationPermission),
                    onPlayLiveRadio = { station ->
                        PlayLiveRadioWithPermissionCheckCallback(viewModel, context, notificationLauncher, askedNotificationPermission)(station, null)
                    },
                    onToggleFavorite = ToggleFavoriteCallback(viewModel),
                    onAddToPlaylist = addToPlaylist,
                    onPlayNext = PlayNextInQueueCallback(viewModel),
                    onDownloadTrack = DownloadTrackForOfflineCallback(viewModel),
                    onRemoveDownload = RemoveOfflineDownloadCallback(viewModel),
                    onShareTrack = share,
                    onOpenArtist = openArtist,
                    onOpenCollection = openCollection,
                    onSyncPanelClick = { viewModel.syncPanelCatalog(showToastOnSuccess = true) },
                    onSeeAllLiveRadios = { navController.navigate(LiveRadiosRoute) },
                    onOpenListenerStats = { navController.navigate(ListenerStatsRoute) },
                    bottomInset = bottomInset,
                    onAccountClick = { showAccountSheet = true }
                )
            }
            composable<SearchRoute> {
                // The query, the filter and the history are held in the view model. The screen
                // reports edits through the Reference factories and gets the new values back as
                // state on the next recomposition.
                SearchScreen(
                    query = searchQuery,
                    searchHistory = searchHistory,
                    selectedFilter = searchFilter,
                    libraryState = libraryState,
                    currentTrackId = currentTrackId,
                    isPlaying = isPlaying,
                    downloadedTrackIds = downloadedTrackIds,
                    activeDownloads = activeDownloads,
                    onQueryChange = UpdateSearchQueryReference(viewModel),
                    onSubmitQuery = SubmitSearchQueryReference(viewModel),
                    onFilterChange = UpdateSearchFilterReference(viewModel),
                    onRecordHistory = RecordCurrentSearchInHistoryReference(viewModel),
                    onRemoveHistoryItem = RemoveSearchHistoryItemReference(viewModel),
                    onClearHistory = ClearSearchHistoryReference(viewModel),
                    onPlayTrack = PlayTrackWithPermissionCheckSearchReference(viewModel, context, notificationLauncher, askedNotificationPermission),
                    onToggleFavorite = ToggleFavoriteSearchReference(viewModel),
                    onAddToPlaylist = addToPlaylist,
                    onPlayNext = PlayNextInSearchQueueReference(viewModel),
                    onDownloadTrack = ShellDownloadTrack_4_8_1(viewModel),
                    onRemoveDownload = ShellRemoveOffline_4_9_1(viewModel),
                    onShareTrack = share,
                    onOpenArtist = openArtist,
                    onOpenCollection = openCollection,
                    bottomInset = bottomInset
                )
            }
            composable<LibraryRoute> {
                // query is fixed at null and isEditing at false here. The syncing flag comes from
                // panelState, so a catalog sync started from home or from here shows on both
                // screens.
                LibraryScreen(
                    selectedTab = libraryTab,
                    libraryState = libraryState,
                    isSyncing = panelState.isSyncing,
                    query = null,
                    isEditing = false,
                    downloadProgress = activeDownloads,
                    onSelectTab = SelectLibraryTabReference(viewModel),
                    onSyncPanelClick = { viewModel.syncPanelCatalog(showToastOnSuccess = true) },
                    onCreatePlaylistClick = { showCreatePlaylist = true },
                    onPlayTrack = PlayTrackWithPermissionCheckLibraryReference(viewModel, context, notificationLauncher, askedNotificationPermission),
                    onToggleFavorite = ToggleFavoriteLibraryReference(viewModel),
                    onAddToPlaylist = addToPlaylist,
                    onPlayNext = PlayNextInQueueLibraryReference(viewModel),
                    onShareTrack = share,
                    onOpenArtist = openArtist,
                    onOpenCollection = openCollection,
                    currentTrackId = currentTrackId,
                    isPlaying = isPlaying,
                    downloadedTrackIds = downloadedTrackIds,
                    onDownloadTrack = DownloadTrackForOfflineReference(viewModel),
                    onRemoveDownload = RemoveOfflineDownloadReference(viewModel),
                    bottomInset = bottomInset
                )
            }
            composable<LiveRadiosRoute> {
                // activeLiveRadioId comes from the playback state and marks the station now
                // playing. Loading, paging and every filter are driven through callbacks into the
                // view model, and the screen gets the results back in liveRadiosState.
                LiveRadiosScreen(
                    state = liveRadiosState,
                    activeLiveRadioId = playbackState.activeLiveRadio?.id,
                    isPlaying = isPlaying,
                    onEnsureLoaded = EnsureLiveRadiosLoadedCallback(viewModel),
                    onRefresh = RefreshLiveRadiosDirectoryCallback(viewModel),
                    onLoadNextPage = LoadNextLiveRadiosPageCallback(viewModel),
                    onQueryChange = UpdateLiveRadioQueryCallback(viewModel),
                    onSelectState = SelectLiveRadioStateCallback(viewModel),
                    onSelectGenre = SelectLiveRadioGenreCallback(viewModel),
                    onToggleFeaturedOnly = ToggleLiveRadioFeaturedOnlyReference(viewModel),
                    onToggleOnlyOnline = ToggleLiveRadioOnlyOnlineReference(viewModel),
                    onSelectSort = SelectLiveRadioSortReference(viewModel),
                    onClearFilters = ClearLiveRadioFiltersReference(viewModel),
                    onPlayLiveRadio = PlayLiveRadioWithPermissionCheckCallback(viewModel, context, notificationLauncher, askedNotificationPermission),
                    bottomInset = bottomInset
                )
            }
            // The route is decoded from the back stack entry's arguments, so kind, key and title
            // survive navigation and a restored back stack.
            composable<CollectionDetailRoute> { entry ->
                val route = entry.toRoute<CollectionDetailRoute>()
                // The tracks of the collection, by its kind; the key is the playlist id or the
                // album name.
                val tracksFlow = remember(route) {
                    when (route.kind) {
                        CollectionKind.ALL_TRACKS -> viewModel.observeAllTracks()
                        CollectionKind.FAVORITES -> viewModel.observeFavoriteTracks()
                        CollectionKind.DOWNLOADS -> viewModel.observeDownloadedTracks()
                        // The key must parse as a Long. For example, key "42" observes playlist 42
                        // in its stored order, while a key such as "abc" gives an empty flow and
                        // the screen shows no tracks.
                        CollectionKind.PLAYLIST -> route.key.toLongOrNull()?.let(viewModel::observeOrderedPlaylistTracks) ?: emptyFlow()
                        CollectionKind.ALBUM -> viewModel.observeAlbumTracks(route.key)
                    }
                }
                // Starts from an empty list until the chosen flow first emits. An ALBUM shows no
                // artist name until then, because that name is taken from the first track.
                val tracks by tracksFlow.collectAsStateWithLifecycle(emptyList())
                // A playlist offers its own actions (rename, delete) and, per track, its removal.
                val playlistId = route.key.toLongOrNull()?.takeIf { route.kind == CollectionKind.PLAYLIST }
                // Looked up in the library state so a rename shows at once. If the playlist is not
                // found, for example before the library loads or after deletion, the title falls
                // back to route.title.
                val playlist = libraryState.playlists.firstOrNull { it.playlist.id == playlistId }?.playlist
                // Both dialog states are remembered inside this destination, so they reset when
                // the user leaves the collection and comes back.
                var showPlaylistActions by remember { mutableStateOf(false) }
                var trackToRemove by remember { mutableStateOf<TrackEntity?>(null) }
                // Optional callbacks control which actions the screen offers. onClearDownloads is
                // non-null only for DOWNLOADS, while onTrackMore and onMoreActions are non-null
                // only when playlistId is. For any other collection kind the screen gets null for
                // these.
                CollectionDetailScreen(
                    kind = route.kind,
                    title = playlist?.name ?: route.title,
                    artistName = if (route.kind == CollectionKind.ALBUM) tracks.firstOrNull()?.artist else null,
                    tracks = tracks,
                    currentTrackId = currentTrackId,
                    isSelectionMode = false,
                    progressById = activeDownloads,
                    totalBytes = vaultUsedBytes,
                    onBack = { navController.popBackStack() },
                    onPlayAll = ShellPlayAll_5_2_1(viewModel, context, notificationLauncher, askedNotificationPermission),
                    onPlayTrack = ShellPlayTrack_5_3_1(viewModel, context, notificationLauncher, askedNotificationPermission),
                    onToggleFavorite = ShellToggleFavorite_5_4_1(viewModel),
                    onAddToPlaylist = addToPlaylist,
                    onPlayNext = ShellPlayNext_5_6_1(viewModel),
                    onDownload = ShellDownloadTrack_5_7_1(viewModel),
                    onRemove = ShellRemoveOffline_5_8_1(viewModel),
                    onShare = share,
                    onOpenArtist = openArtist,
                    onClearDownloads = ShellClearAllOffline_5_11_1(viewModel).takeIf { route.kind == CollectionKind.DOWNLOADS },
                    onTrackMore = playlistId?.let { { track: TrackEntity -> trackToRemove = track } },
                    onMoreActions = playlistId?.let { { showPlaylistActions = true } },
                    bottomInset = bottomInset
                )
                // onRename passes the existing description, or an empty one when the playlist is
                // not found, so renaming keeps it. onDelete also pops this screen, because the
                // playlist it shows is gone.
                if (showPlaylistActions && playlistId != null) {
                    PlaylistActionsDialog(
                        name = playlist?.name ?: route.title,
                        onDismiss = { showPlaylistActions = false },
                        onRename = { name ->
                            viewModel.renameOrUpdatePlaylist(playlistId, name, playlist?.description.orEmpty())
                            showPlaylistActions = false
                        },
                        onDelete = {
                            viewModel.deletePlaylist(playlistId)
                            showPlaylistActions = false
                            navController.popBackStack()
                        }
                    )
                }
                // Set through onTrackMore, which exists only for playlists. The removal still
                // re-checks playlistId before calling the view model, and the dialog closes in
                // either case.
                trackToRemove?.let { track ->
                    RemoveFromPlaylistDialog(
                        track = track,
                        onDismiss = { trackToRemove = null },
                        onRemove = {
                            playlistId?.let { viewModel.removeTrackFromPlaylist(it, track.id) }
                            trackToRemove = null
                        }
                    )
                }
            }
            composable<ListenerStatsRoute> {
                // The client name comes from the active auth state and labels the stats. Showing
                // the recap only sets showShareRecap; the recap sheet further down reads
                // listenerStatsState itself.
                ListenerStatsScreen(
                    stats = listenerStatsState,
                    clientName = auth.client.name,
                    playingTrackId = currentTrackId,
                    isPlaying = isPlaying,
                    downloadedTrackIds = downloadedTrackIds,
                    activeDownloads = activeDownloads,
                    onBack = { navController.popBackStack() },
                    onShareRecapClick = { showShareRecap = true },
                    onPlayTrack = ShellPlayTrack_6_3_1(viewModel, context, notificationLauncher, askedNotificationPermission),
                    onPlayArtist = viewModel::playArtistTracks,
                    onToggleFavorite = ShellToggleFavorite_6_5_1(viewModel),
                    onAddToPlaylist = addToPlaylist,
                    onPlayNext = ShellPlayNext_6_7_1(viewModel),
                    onDownloadTrack = ShellDownloadTrack_6_8_1(viewModel),
                    onRemoveDownload = ShellRemoveOffline_6_9_1(viewModel),
                    onShareTrack = share,
                    bottomInset = bottomInset
                )
            }
            composable<ArtistProfileRoute> { entry ->
                val route = entry.toRoute<ArtistProfileRoute>()
                // artistName and artistId come from the route. onLoad runs shellLoadArtistProfile
                // on the shell's scope, so a load in flight is cancelled if the shell leaves
                // composition. onRefresh calls the view model directly with forceRefresh set.
                ArtistProfileScreen(
                    artistName = route.artistName,
                    artistId = route.artistId,
                    state = artistProfileState,
                    currentTrackId = currentTrackId,
                    isPlaying = isPlaying,
                    downloadedTrackIds = downloadedTrackIds,
                    activeDownloads = activeDownloads,
                    onLoad = { scope.launch { shellLoadArtistProfile(viewModel, route) } },
                    onBack = { navController.popBackStack() },
                    onRefresh = { viewModel.loadArtistProfile(route.artistName, route.artistId, forceRefresh = true) },
                    onPlayAll = ShellPlayAll7_4(viewModel, context, notificationLauncher, askedNotificationPermission),
                    onPlayTrack = ShellPlayTrack7_5(viewModel, context, notificationLauncher, askedNotificationPermission),
                    onToggleFavorite = ShellToggleFavorite7_6(viewModel),
                    onAddToPlaylist = addToPlaylist,
                    onPlayNext = ShellPlayNextInQueue7_8(viewModel),
                    onDownloadTrack = ShellDownloadTrack7_9(viewModel),
                    onRemoveDownload = ShellRemoveOfflineDownload7_10(viewModel),
                    onShareTrack = share,
                    onOpenArtist = openArtist,
                    onOpenCollection = openCollection,
                    bottomInset = bottomInset
                )
            }
        }
    }

    // Read again here because the overlays are composed outside the Scaffold's content lambda.
    val nowPlayingTrackId = playbackState.currentTrack?.id
    // The sheet needs both the flag and a loaded track. If playback clears the track while the
    // flag is still true, the sheet disappears but the flag stays set, so it shows again once a
    // new track loads.
    if (showNowPlaying && nowPlayingTrackId != null) {
        // isDownloaded and downloadProgress are looked up by the current track's id; the progress
        // is null when no download is running for it. liveRadioLiked is false when no live radio
        // is active. The equalizer, device and car-mode buttons only set their shell flags.
        NowPlayingSheet(
            playbackState = playbackState,
            progress = playbackProgress,
            gestureSettings = gestureSettings,
            isDownloaded = nowPlayingTrackId in downloadedTrackIds,
            downloadProgress = activeDownloads[nowPlayingTrackId],
            onDismiss = { showNowPlaying = false },
            onTogglePlayPause = ShellTogglePlayPause6_2(viewModel),
            onSkipNext = ShellSkipToNext6_3(viewModel),
            onSkipPrevious = ShellSkipToPrevious6_4(viewModel),
            onSeekTo = ShellSeekTo6_5(viewModel),
            onToggleShuffle = ShellToggleShuffle6_6(viewModel),
            onCycleRepeatMode = ShellCycleRepeatMode6_7(viewModel),
            onSetPlaybackSpeed = ShellSetPlaybackSpeed6_8(viewModel),
            onSetSleepTimer = SetSleepTimerMinutesRef(viewModel),
            onToggleFavorite = ShellToggleFavorite6_10(viewModel),
            liveRadioLiked = playbackState.activeLiveRadio?.let { cloudLikes.isLiked(CloudLikeTargetType.LIVE_RADIO, it.id) } == true,
            onToggleLiveRadioLike = { viewModel.toggleCloudLike(CloudLikeTargetType.LIVE_RADIO, it) },
            onAddToPlaylist = addToPlaylist,
            onDownload = ShellDownloadTrack6_12(viewModel),
            onCancelDownload = { viewModel.cancelTrackDownload(it.id) },
            onRemoveDownload = ShellRemoveOfflineDownload6_14(viewModel),
            onShare = share,
            onOpenArtist = { name ->
                showNowPlaying = false
                openArtist(name)
            },
            onOpenEqualizer = { showEqualizer = true },
            onOpenDevices = { showDeviceSheet = true },
            onOpenCarMode = { showCarMode = true },
            onSkipToQueueIndex = ShellSkipToQueueIndex6_20(viewModel),
            onBeginVolumeDrag = ShellBeginPlaybackVolumeDrag6_21(viewModel),
            onAdjustVolume = ShellAdjustPlaybackVolume6_22(viewModel)
        )
    }
    // Car mode reuses the playback state and the gesture settings. Normalization is read from, and
    // written to, the same audio effects state the equalizer sheet uses.
    if (showCarMode) {
        CarModeScreen(
            playbackState = playbackState,
            gestureSettings = gestureSettings,
            normalizationEnabled = audioEffectsState.volumeNormalizationEnabled,
            onTogglePlayPause = TogglePlayPauseRef(viewModel),
            onSkipNext = SkipToNextRef(viewModel),
            onSkipPrevious = SkipToPreviousRef(viewModel),
            onToggleFavorite = ToggleFavoriteRef(viewModel),
            onToggleShuffle = ToggleShuffleRef(viewModel),
            onSetNormalizationEnabled = viewModel::setVolumeNormalizationEnabled,
            onExit = { showCarMode = false }
        )
    }
    // Every control writes straight to the view model, and the sheet shows the result through
    // audioEffectsState on the next recomposition.
    if (showEqualizer) {
        EqualizerSheet(
            state = audioEffectsState,
            onSetEqualizerEnabled = viewModel::setEqualizerEnabled,
            onSelectPreset = viewModel::selectEqPreset,
            onSetBandLevel = viewModel::setEqBandLevel,
            onSetBassBoost = viewModel::setBassBoostStrength,
            onResetEqualizer = viewModel::resetEqualizer,
            onSetVolumeNormalizationEnabled = viewModel::setVolumeNormalizationEnabled,
            onSelectNormalizationLevel = viewModel::setNormalizationLevel,
            onDismiss = { showEqualizer = false }
        )
    }
    // hasAccelerometer is computed once while the sheet stays in composition, not on every
    // recomposition. Every toggle writes straight to the view model, which sends it back through
    // gestureSettings.
    if (showGestureSettings) {
        GestureSettingsSheet(
            settings = gestureSettings,
            hasAccelerometer = remember { viewModel.hasAccelerometerHardware() },
            onSetPlayerCoverSwipe = viewModel::setPlayerCoverSwipeEnabled,
            onSetPlayerDoubleTapSeek = viewModel::setPlayerDoubleTapSeekEnabled,
            onSetPlayerDoubleTapCenterFavorite = viewModel::setPlayerDoubleTapCenterFavorite,
            onSetPlayerVerticalVolumeSwipe = viewModel::setPlayerVerticalVolumeSwipeEnabled,
            onSetMiniPlayerGestures = viewModel::setMiniPlayerGesturesEnabled,
            onSetListSwipeActions = viewModel::setListSwipeActionsEnabled,
            onSetCarModeEyesFreeGestures = viewModel::setCarModeEyesFreeGesturesEnabled,
            onSetShakeToSkip = viewModel::setShakeToSkipEnabled,
            onSetShakeSensitivity = viewModel::setShakeSensitivity,
            onSetFlipToPause = viewModel::setFlipToPauseEnabled,
            onReset = viewModel::resetGestureSettings,
            onDismiss = { showGestureSettings = false }
        )
    }
    // Picking a playlist adds the track and closes the sheet. Choosing to create a playlist closes
    // this sheet and opens the create dialog, whose onCreate only creates the playlist and does
    // not add this track to it.
    addToPlaylistTrack?.let { track ->
        AddToPlaylistSheet(
            track = track,
            playlists = libraryState.playlists,
            onDismiss = { addToPlaylistTrack = null },
            onSelectPlaylist = { id, name ->
                viewModel.addTrackToPlaylist(id, name, track)
                addToPlaylistTrack = null
            },
            onCreatePlaylist = {
                addToPlaylistTrack = null
                showCreatePlaylist = true
            }
        )
    }
    // The radio name is passed only when the shared track is the one playing. The live radio's
    // name is preferred over the radio's, and both may be null.
    shareTrack?.let { track ->
        ShareCardSheet(
            track = track,
            activeRadioName = (playbackState.activeLiveRadio?.name ?: playbackState.activeRadio?.name).takeIf { track.id == currentTrackId },
            onDismiss = { shareTrack = null },
            onStatusMessage = viewModel::showStatusMessage
        )
    }
    // A second use of ShareCardSheet, fed with the listener stats and the client's name instead of
    // a track.
    if (showShareRecap) {
        ShareCardSheet(
            stats = listenerStatsState,
            listenerName = auth.client.name,
            onDismiss = { showShareRecap = false },
            onStatusMessage = viewModel::showStatusMessage
        )
    }
    // The dialog closes right after createPlaylist is called, without waiting for the result.
    if (showCreatePlaylist) {
        CreatePlaylistDialog(
            onDismiss = { showCreatePlaylist = false },
            onCreate = { name, description ->
                viewModel.createPlaylist(name, description)
                showCreatePlaylist = false
            }
        )
    }
    // castState is collected only while the sheet is shown, because the collection sits inside
    // this branch. onVolumeChange reads the Result from setCastVolume: a failure with a message
    // shows it as a status message, while success and a failure without a message show nothing.
    if (showDeviceSheet) {
        val castState by viewModel.castState.collectAsStateWithLifecycle()
        DeviceConnectSheet(
            state = castState,
            onStartDiscovery = viewModel::startCastDiscovery,
            onRescan = viewModel::rescanCastDevices,
            onSelectDevice = viewModel::selectOutputDevice,
            onDisconnectRemote = viewModel::disconnectRemoteOutput,
            onVolumeChange = { volume ->
                viewModel.setCastVolume(volume).onFailure { error -> error.message?.let(viewModel::showStatusMessage) }
            },
            onReceiverModeChange = viewModel::setReceiverModeEnabled,
            onOpenBluetoothPairing = viewModel::openBluetoothPairingSettings,
            onOpenBluetoothSwitcher = viewModel::openBluetoothOutputSwitcher,
            onDismiss = { showDeviceSheet = false }
        )
    }
    // This sheet's copy action shows its snackbar straight through the shared host on the shell's
    // scope, not through statusMessage. Renew, gestures and logout all close the sheet first.
    // After logoutClient, the change of auth state removes the whole shell.
    if (showAccountSheet) {
        val copiedMessage = stringResource(R.string.client_account_copied)
        ClientAccountSheet(
            authState = auth,
            expiryState = subscriptionExpiryState,
            panelState = panelState,
            onDismiss = { showAccountSheet = false },
            onCopyCode = { code ->
                clipboard.setText(AnnotatedString(code))
                scope.launch { showSnackbarSecond(snackbarHostState, copiedMessage) }
            },
            onRefresh = { viewModel.refreshClientStatus(showToast = true) },
            onRenew = { code ->
                showAccountSheet = false
                viewModel.openPlansCheckoutSheet(code)
            },
            onOpenUpdate = uriHandler::openUri,
            onOpenGestures = {
                showAccountSheet = false
                showGestureSettings = true
            },
            onLogout = {
                showAccountSheet = false
                viewModel.logoutClient()
            }
        )
    }
}

/** The playing track above the tabs: a tap opens now playing; play/pause, previous and next. */
@Composable
private fun MiniPlayer(
    playbackState: PlaybackUiState,
    progress: PlaybackProgressState,
    gesturesEnabled: Boolean,
    onTogglePlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onOpenNowPlaying: () -> Unit
) {
    // Returns before drawing anything when no track is loaded, which backs up the caller's own
    // check.
    val track = playbackState.currentTrack ?: return
    // Handed to the drag handler, which gives haptic feedback during swipes.
    val haptic = LocalHapticFeedback.current
    // Shared with handleMiniPlayerDrag, which moves it while a drag is under way. The offset
    // lambda reads it at placement, so a drag moves the bar without recomposing it.
    val miniDragOffsetX = remember { mutableFloatStateOf(0f) }
    // The tap to open now playing stays active even when the drag gestures are off.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .offset { IntOffset(miniDragOffsetX.floatValue.roundToInt(), 0) }
            .background(ElevatedCobaltSurface)
            .clickable(onClick = onOpenNowPlaying)
            // Swipe sideways to skip, up to open now playing, while the gesture setting is on.
            .then(
                if (gesturesEnabled) {
                    // The keys restart the gesture loop whenever one of these callbacks changes.
                    // onTogglePlayPause is neither a key nor passed to the handler.
                    Modifier.pointerInput(onSkipNext, onSkipPrevious, onOpenNowPlaying) {
                        // Read from the pointer scope's view configuration and passed on, so the
                        // handler tells a drag from a tap by the platform's own slop.
                        val touchSlop = viewConfiguration.touchSlop
                        awaitEachGesture {
                            // The three distances are converted from dp to pixels with the current
                            // density before the handler gets them, so like touchSlop they are in
                            // pixels. awaitEachGesture hands each new pointer sequence to the
                            // handler in turn.
                            handleMiniPlayerDrag(
                                touchSlop, 72.dp.toPx(), 48.dp.toPx(), 120.dp.toPx(), haptic,
                                miniDragOffsetX, onSkipPrevious, onSkipNext, onOpenNowPlaying
                            )
                        }
                    }
                } else {
                    // With gestures off, an empty Modifier leaves the chain as if the pointer
                    // input were absent.
                    Modifier
                }
            )
            .testTag("mini_player")
    ) {
        // The lambda is read at draw time. For example, 30000 ms into a 120000 ms track gives
        // 0.25. A duration of 0 or less gives 0 rather than dividing by zero, and a position past
        // the end is clamped to 1.
        LinearProgressIndicator(
            progress = { if (progress.durationMs > 0) (progress.positionMs.toFloat() / progress.durationMs).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.fillMaxWidth(),
            color = LuminousCyan,
            trackColor = DeepNavySurface
        )
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The artwork gets the playing flag as well as the path and title, so it can mark
            // whether playback is running.
            TrackArtwork(
                artworkPath = track.artworkPath,
                title = track.title,
                size = 44.dp,
                isPlaying = playbackState.isPlaying
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // While a live radio is active its name replaces the track title. Otherwise
                // formatDisplayTitle turns the raw title into the text shown.
                Text(
                    text = playbackState.activeLiveRadio?.name ?: formatDisplayTitle(track.title),
                    color = IceWhite,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The second line always shows the track's artist, even while a live radio name
                // replaces the title above it.
                Text(
                    text = track.artist,
                    color = SkyGlow,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The same skip callbacks serve both these buttons and the swipe handling, so both
            // paths skip the same way.
            IconButton(onClick = onSkipPrevious) {
                Icon(Icons.Rounded.SkipPrevious, contentDescription = stringResource(R.string.cd_previous), tint = IceWhite)
            }
            // Both the icon and the spoken description follow isPlaying, so what the button shows
            // and announces matches what a tap will do.
            IconButton(onClick = onTogglePlayPause, modifier = Modifier.testTag("mini_player_toggle")) {
                Icon(
                    if (playbackState.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = stringResource(if (playbackState.isPlaying) R.string.cd_pause else R.string.cd_play),
                    tint = LuminousCyan
                )
            }
            // Skip-next button; it sits at the far right of the row, after the play/pause button.
            IconButton(onClick = onSkipNext) {
                Icon(Icons.Rounded.SkipNext, contentDescription = stringResource(R.string.cd_next), tint = IceWhite)
            }
        }
    }
}

/**
 * On Android 13 and later the notification permission is asked for once, before the first
 * playback, so the media notification can show; playback itself never waits for the answer.
 */
private fun askNotificationPermissionOnce(
    context: Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    askedNotificationPermission: MutableState<Boolean>
) {
    // Three checks must all pass. On API 32, nothing happens. On API 33 with the permission
    // already granted, nothing happens and the flag stays false. On API 33 without it, the request
    // is made once, and a later call finds the flag set and does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        !askedNotificationPermission.value &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        // The flag is set before the launch, so a second play tapped while the dialog is still up
        // does not request again.
        askedNotificationPermission.value = true
        // launch returns at once, so the caller goes on to start playback while the dialog is
        // still open.
        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * Shared by the track-play callbacks across screens. track is what starts and queue is what
 * follows it.
 */
internal fun playTrackWithPermissionCheck(
    viewModel: UpMusicViewModel,
    context: Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    askedNotificationPermission: MutableState<Boolean>,
    track: TrackEntity,
    queue: List<TrackEntity>
) {
    // The permission step runs first but does not block, so playTrack runs right after it,
    // whatever the answer will be.
    askNotificationPermissionOnce(context, notificationLauncher, askedNotificationPermission)
    // Hands the track and its queue to the view model, which starts playback.
    viewModel.playTrack(track, queue)
}

/**
 * Used by the play-all actions of collections and artist pages. shuffle is passed on unchanged.
 */
internal fun playAllWithPermissionCheck(
    viewModel: UpMusicViewModel,
    context: Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    askedNotificationPermission: MutableState<Boolean>,
    tracks: List<TrackEntity>,
    shuffle: Boolean
) {
    // The permission step runs first and does not wait for the answer.
    askNotificationPermissionOnce(context, notificationLauncher, askedNotificationPermission)
    // Plays the given list, shuffled or not according to the flag.
    viewModel.playAll(tracks, shuffle)
}

/**
 * Unlike playAllWithPermissionCheck, this one takes no track list; the view model plays home's own
 * selection.
 */
internal fun playAllFromHomeWithPermissionCheck(
    viewModel: UpMusicViewModel,
    context: Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    askedNotificationPermission: MutableState<Boolean>,
    shuffle: Boolean
) {
    // The permission step runs first and does not wait for the answer.
    askNotificationPermissionOnce(context, notificationLauncher, askedNotificationPermission)
    // Only the shuffle flag is passed; the tracks come from the view model.
    viewModel.playAllFromHome(shuffle)
}

/**
 * Starts a panel radio after the same one-time permission step.
 */
internal fun playRadioWithPermissionCheck(
    viewModel: UpMusicViewModel,
    context: Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    askedNotificationPermission: MutableState<Boolean>,
    radio: PanelRadioItem
) {
    // The permission step runs first and does not wait for the answer.
    askNotificationPermissionOnce(context, notificationLauncher, askedNotificationPermission)
    // Hands the radio to the view model, which starts playback.
    viewModel.playRadio(radio)
}

/**
 * queue may be null. Home passes null, while the live radios screen passes whatever list its
 * callback provides.
 */
internal fun playLiveRadioWithPermissionCheck(
    viewModel: UpMusicViewModel,
    context: Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    askedNotificationPermission: MutableState<Boolean>,
    radio: PanelLiveRadioItem,
    queue: List<PanelLiveRadioItem>?
) {
    // The permission step runs first and does not wait for the answer.
    askNotificationPermissionOnce(context, notificationLauncher, askedNotificationPermission)
    // The view model receives the station and its optional queue.
    viewModel.playLiveRadio(radio, queue)
}
