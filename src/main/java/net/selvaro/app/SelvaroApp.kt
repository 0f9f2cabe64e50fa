/*
 * Hosts the app's top-level Compose UI and decides which of three states is shown: an update gate,
 * a frozen-account screen, or the main tabbed navigation. Every screen reads its state from the
 * one SelvaroViewModel and sends its actions back to it as method references. Navigation events
 * are handled here, while the URL opening and update download and install callbacks are handed in
 * by the caller. The gates are checked in a fixed order on each recomposition, so an update that
 * is not ready hides even the frozen-account screen.
 */
package net.selvaro.app

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import net.selvaro.app.ui.screens.AiChatScreen
import net.selvaro.app.ui.screens.AiListScreen
import net.selvaro.app.ui.screens.AuthScreen
import net.selvaro.app.ui.screens.CurrencyScreen
import net.selvaro.app.ui.screens.FrozenAccountScreen
import net.selvaro.app.ui.screens.NewsDetailScreen
import net.selvaro.app.ui.screens.NewsFeedScreen
import net.selvaro.app.ui.screens.PeopleScreen
import net.selvaro.app.ui.screens.PublicProfileScreen
import net.selvaro.app.ui.screens.ProfileScreen
import net.selvaro.app.ui.screens.UpdateGateScreen

/**
 * Takes no state of its own apart from the nav controller, so what is shown changes only when the
 * view model's observed state changes or the back stack moves.
 */
@Composable
fun SelvaroApp(
    viewModel: SelvaroViewModel,
    onOpenUrl: (String) -> Unit,
    onDownloadUpdate: () -> Unit,
    onInstallUpdate: (String) -> Unit,
) {
    // Runs on first composition and again each time autoInstallPending changes.
    // consumePendingInstall hands back a path or null, so the install callback fires only when a
    // path is returned.
    LaunchedEffect(viewModel.update.autoInstallPending) {
        val path = viewModel.consumePendingInstall()
        if (path != null) onInstallUpdate(path)
    }
    // The early return also skips the presence effect below, so presence runs only while the main
    // UI is composed.
    if (!viewModel.update.ready) {
        UpdateGateScreen(
            state = viewModel.update,
            onCheckAgain = viewModel::checkForUpdate,
            onDownload = onDownloadUpdate,
            onInstall = onInstallUpdate,
        )
        return
    }
    val me = viewModel.session.me
    // Checked only after the update gate passes. A null me, user or freeze counts as not frozen.
    if (me?.user?.freeze?.active == true) {
        FrozenAccountScreen(
            username = me.user.username,
            freeze = me.user.freeze,
            state = viewModel.frozenContact,
            onRefresh = viewModel::loadFrozenContact,
            onSend = viewModel::sendFrozenAppeal,
            onLogout = viewModel::logout,
        )
        return
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner disposes the old observer before a fresh one is
    // registered.
    DisposableEffect(lifecycleOwner) {
        // Ties presence to the host's visibility. For example, backgrounding the app sends ON_STOP
        // and calls stopPresence, and returning to it sends ON_START and calls startPresence
        // again.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.startPresence()
                Lifecycle.Event.ON_STOP -> viewModel.stopPresence()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Covers the case where this effect first runs after the lifecycle has already reached
        // STARTED.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            viewModel.startPresence()
        }
        // Runs when the lifecycle owner changes and when this branch leaves composition, for
        // example when a gate above starts showing. Presence is stopped in both cases.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            viewModel.stopPresence()
        }
    }
    val nav = rememberNavController()
    // The order here sets the order of items in the bottom bar.
    val tabs = listOf(RootDestination.News, RootDestination.People, RootDestination.Ai, RootDestination.Currency, RootDestination.Profile)
    val entry = nav.currentBackStackEntryAsState().value
    // The bottom bar is only shown while one of the root tabs is on screen
    val showBottomBar = tabs.any { tab -> entry?.destination?.hierarchy?.any { it.route == tab.route } == true }
    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // Each tab counts as selected if any destination in the current destination's
                // hierarchy has its route, so screens nested under a tab's route still highlight
                // that tab.
                NavigationBar {
                    tabs.forEach { tab ->
                        val selected = entry?.destination?.hierarchy?.any { it.route == tab.route } == true
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                nav.navigate(tab.route) {
                                    // Pops back to the graph's start destination and saves the
                                    // popped stack, so tabs do not pile up on each other. Together
                                    // with restoreState, going back to a tab brings back the stack
                                    // it had before.
                                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                    // Stops a second copy of a tab from being pushed when its own
                                    // item is tapped again.
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = RootDestination.News.route,
            modifier = Modifier.padding(padding),
        ) {
            composable(RootDestination.News.route) {
                // Passing true to loadNews is the refresh action. A tapped item id fills the
                // news/{id} route.
                NewsFeedScreen(viewModel.news, { viewModel.loadNews(true) }) { id -> nav.navigate("news/$id") }
            }
            composable(RootDestination.People.route) {
                PeopleScreen(
                    state = viewModel.people,
                    onLoad = viewModel::loadPeople,
                    onSearch = viewModel::updatePeopleQuery,
                    onRefresh = viewModel::refreshPeople,
                    onOpenUser = { userId -> nav.navigate("users/$userId") },
                )
            }
            composable(RootDestination.Ai.route) {
                AiListScreen(
                    state = viewModel.aiList,
                    signedIn = viewModel.session.signedIn,
                    onReload = viewModel::loadAiChats,
                    onLogin = { nav.navigate("auth") },
                    onCreate = { viewModel.createAiChat { id -> nav.navigate("ai/$id") } },
                    onOpen = { id -> nav.navigate("ai/$id") },
                )
            }
            // The Currency button here navigates without the tab options, so Currency is pushed
            // onto this tab's stack, and because of the hierarchy match the bar then shows
            // Currency as selected.
            composable(RootDestination.Profile.route) {
                ProfileScreen(
                    session = viewModel.session,
                    verification = viewModel.emailVerification,
                    onRefresh = viewModel::refreshMe,
                    onSignIn = { nav.navigate("auth") },
                    onOpenCurrency = { nav.navigate(RootDestination.Currency.route) },
                    onSendVerification = viewModel::sendVerification,
                    onConfirmEmail = viewModel::confirmEmail,
                    onLogout = viewModel::logout,
                )
            }
            composable(RootDestination.Currency.route) {
                CurrencyScreen(
                    state = viewModel.currency,
                    signedIn = viewModel.session.signedIn,
                    onLoad = viewModel::loadCurrency,
                    onSignIn = { nav.navigate("auth") },
                    onBuy = viewModel::buyCurrencyProduct,
                )
            }
            // The auth route is not a tab, so the bottom bar is hidden while it is open. Going
            // back and continuing once signed in both just pop it off the stack.
            composable("auth") {
                AuthScreen(
                    state = viewModel.auth,
                    signedIn = viewModel.session.signedIn,
                    onBack = { nav.popBackStack() },
                    onLogin = viewModel::login,
                    onRegister = viewModel::register,
                    onConfirmTotp = viewModel::confirmTotp,
                    onStartQgram = { intent -> viewModel.beginQgram(intent, onOpenUrl) },
                    onContinueSignedIn = { nav.popBackStack() },
                    onClearFeedback = viewModel::clearAuthFeedback,
                )
            }
            // The id is typed as Long, so navigate calls must put a number in the path, for
            // example news/42. If the entry has no arguments bundle, nothing is drawn.
            composable("news/{id}", listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                val id = entry.arguments?.getLong("id") ?: return@composable
                NewsDetailScreen(
                    newsId = id,
                    state = viewModel.newsDetail,
                    signedIn = viewModel.session.signedIn,
                    onLoad = viewModel::loadNewsDetail,
                    onBack = { nav.popBackStack() },
                    onSignIn = { nav.navigate("auth") },
                    onLikeNews = viewModel::toggleNewsLike,
                    onLikeComment = viewModel::toggleCommentLike,
                    onAddComment = viewModel::addComment,
                    onDeleteComment = viewModel::deleteComment,
                )
            }
            // Reached from the People tab through onOpenUser. Follow toggling and loading use the
            // shared publicProfile state, so only one public profile is held at a time.
            composable("users/{id}", listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                val id = entry.arguments?.getLong("id") ?: return@composable
                PublicProfileScreen(
                    userId = id,
                    state = viewModel.publicProfile,
                    signedIn = viewModel.session.signedIn,
                    onLoad = viewModel::loadPublicProfile,
                    onToggleFollow = viewModel::togglePublicProfileFollow,
                    onBack = { nav.popBackStack() },
                    onLogin = { nav.navigate("auth") },
                )
            }
            // Reached both from an existing chat in the list and right after createAiChat returns
            // a new id. onOpenAiPage goes out through onOpenUrl instead of the nav graph.
            composable("ai/{id}", listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                val id = entry.arguments?.getLong("id") ?: return@composable
                AiChatScreen(
                    id = id,
                    state = viewModel.aiChat,
                    onLoad = viewModel::loadAiChat,
                    onBack = { nav.popBackStack() },
                    onSend = viewModel::sendAiMessage,
                    onOpenAiPage = { onOpenUrl("https://portal.example/ai") },
                )
            }
        }
    }
}
