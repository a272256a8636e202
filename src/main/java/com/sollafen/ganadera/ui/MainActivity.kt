/*
 * Hosts the whole app UI in one Compose tree and handles navigation itself, without a navigation
 * library. A view model shared by every screen supplies the config and session flows. A remembered
 * destination value picks which screen is shown, and Crossfade animates each switch. Screens never
 * navigate on their own: they call back into this activity, which refreshes or logs out through
 * the view model before it sets the next destination.
 */
package com.sollafen.ganadera.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.sollafen.ganadera.PotreroApplication
import com.sollafen.ganadera.ui.screens.LoginScreen
import com.sollafen.ganadera.ui.screens.MainContainerScreen
import com.sollafen.ganadera.ui.screens.SettingsScreen
import com.sollafen.ganadera.ui.screens.SplashScreen
import com.sollafen.ganadera.ui.theme.PotreroTheme
import com.sollafen.ganadera.ui.theme.bgMain
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.ViewModelFactory

class MainActivity : ComponentActivity() {

    /**
     * Scoped to the activity, so it outlives configuration changes; the factory needs the
     * application object to be a PotreroApplication, or the cast throws.
     */
    private val viewModel: PotreroViewModel by viewModels {
        ViewModelFactory(application as PotreroApplication)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PotreroTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = bgMain) {
                    // Both flows are collected as Compose state, so each new value recomposes the
                    // screens that read it.
                    val appConfig by viewModel.appConfig.collectAsState()
                    val userSession by viewModel.userSession.collectAsState()
                    
                    // Held with remember rather than saved state, so a recreated activity starts
                    // again at SPLASH and runs the auth check again.
                    var currentDestination by remember { mutableStateOf(AppDestination.SPLASH) }

                    // Each change of currentDestination fades the old screen out and the new one
                    // in; the label only names the animation for tooling.
                    Crossfade(targetState = currentDestination, label = "AppNav") { destination ->
                        when (destination) {
                            AppDestination.SPLASH -> {
                                // The session is read when the splash callback fires, so the check
                                // sees the latest collected value, not the value from the first
                                // composition.
                                SplashScreen(config = appConfig) {
                                    // Check auth and change screen
                                    if (userSession.isLoggedIn) {
                                        // A refresh is requested before the switch to MAIN, the
                                        // same step the login path takes.
                                        viewModel.refreshAll()
                                        currentDestination = AppDestination.MAIN
                                    } else {
                                        currentDestination = AppDestination.LOGIN
                                    }
                                }
                            }
                            AppDestination.LOGIN -> {
                                LoginScreen(viewModel) {
                                    viewModel.refreshAll()
                                    currentDestination = AppDestination.MAIN
                                }
                            }
                            AppDestination.MAIN -> {
                                // Logout clears the session through the view model before the
                                // destination goes back to LOGIN.
                                MainContainerScreen(
                                    viewModel = viewModel,
                                    onNavigateToSettings = {
                                        currentDestination = AppDestination.SETTINGS
                                    },
                                    onLogout = {
                                        viewModel.logout()
                                        currentDestination = AppDestination.LOGIN
                                    }
                                )
                            }
                            AppDestination.SETTINGS -> {
                                SettingsScreen(
                                    viewModel = viewModel,
                                    onSaved = {
                                        currentDestination = AppDestination.MAIN
                                    },
                                    onBack = {
                                        currentDestination = AppDestination.MAIN
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
