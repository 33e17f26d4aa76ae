/*
 * Drives the admin app through sign-in, multi-factor verification and a tabbed console. The API
 * client with its cookie jar, the keystore-backed cookie store and the session manager are built
 * once and kept by remember. The screen is a state machine over AdminSessionState: every user step
 * goes through run, and the state that step returns replaces the current one and decides which
 * branch is drawn. The overview tab shows data already held in the Authenticated state, while the
 * other tabs fetch straight from the API each time they are shown.
 */
package com.quavovik.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.quavovik.admin.api.*
import com.quavovik.admin.security.KeystoreSessionStore
import kotlinx.coroutines.launch

/** Sign-in, MFA, then one tab per AdminNavTab, against api.base.url or else BuildConfig's URL. */
@Composable
fun AdminShellScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { KeystoreSessionStore(context) }
    // Each new session cookie the jar reports is saved to the keystore store. A null report is
    // ignored here, because clearing is left to the manager's clean-up hook below.
    val (api, cookieJar) = remember {
        QuavoVikAdminClientFactory.create(
            baseUrl = System.getProperty("api.base.url") ?: BuildConfig.API_BASE_URL,
            onSessionCookieChanged = { cookie -> cookie?.let(store::saveSessionCookie) }
        )
    }
    val manager = remember {
        // The clean-up hook empties both the in-memory jar and the stored cookie. The tests expect
        // one call for each failed signOut, verifyTotp or refreshOverview, and no stored cookie
        // after a sign-out.
        QuavoVikAdminSessionManager(api) {
            cookieJar.clear()
            store.clear()
        }
    }
    // Always starts signed out, because the saved cookie is not read in this screen, so a restart
    // shows the sign-in form.
    var state by remember { mutableStateOf<AdminSessionState>(AdminSessionState.SignedOut) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Runs a session step: a failure shows its message; an expired session signs out.
    val run: (suspend () -> AdminSessionState) -> Unit = { step ->
        scope.launch {
            busy = true
            message = null
            try {
                state = step()
            } catch (ex: AdminSessionExpiredException) {
                // An expired session drops back to the sign-in form with the exception's text, for
                // example "Administrative session expired (HTTP 401). Sign in again."
                state = AdminSessionState.SignedOut
                message = ex.message
            } catch (ex: Exception) {
                // Any other failure keeps the current state, so the form and what was typed stay
                // on screen.
                message = ex.message
            }
            busy = false
        }
    }

    Column(Modifier.padding(16.dp)) {
        if (busy) Text("Loading…")
        message?.let { Text(it) }
        // Copying state into a local val lets the branches smart-cast it to MfaRequired or
        // Authenticated.
        when (val current = state) {
            AdminSessionState.SignedOut -> {
                // These are remembered inside this branch, so they are forgotten when the branch
                // leaves composition; after a sign-out both fields start empty again.
                var email by remember { mutableStateOf("") }
                var password by remember { mutableStateOf("") }
                Text("QuavoVik Admin")
                OutlinedTextField(email, { email = it }, label = { Text("Email") })
                OutlinedTextField(
                    password, { password = it }, label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation()
                )
                // No checks are made here: an empty form goes to the manager, and run shows the
                // manager's failure message.
                Button({ run { manager.signIn(email, password) } }) { Text("Sign in") }
            }
            is AdminSessionState.MfaRequired -> {
                var code by remember { mutableStateOf("") }
                Text("Multi-factor sign-in for ${current.email}")
                OutlinedTextField(code, { code = it }, label = { Text("Authenticator code") })
                Button({ run { manager.verifyTotp(code, current.email) } }) { Text("Verify") }
            }
            is AdminSessionState.Authenticated -> {
                // Restarts at OVERVIEW after each sign-in, since it lives only while the
                // Authenticated branch is composed.
                var tab by remember { mutableStateOf(AdminNavTab.OVERVIEW) }
                // The selected index is the enum ordinal, which matches because entries lists the
                // tabs in declaration order.
                ScrollableTabRow(selectedTabIndex = tab.ordinal) {
                    AdminNavTab.entries.forEach { Tab(it == tab, { tab = it }, text = { Text(it.label) }) }
                }
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    AdminTabContent(tab, current, api)
                    if (tab == AdminNavTab.OVERVIEW) {
                        // The email and roles from the current state go with the request, and the
                        // returned state replaces it, which redraws the overview.
                        Button({ run { manager.refreshOverview(current.email, current.roles) } }) {
                            Text("Refresh")
                        }
                    }
                    if (tab == AdminNavTab.SETTINGS) {
                        Button({ run { manager.signOut() } }) { Text("Sign out") }
                    }
                }
            }
        }
    }
}

/**
 * Draws one tab. OVERVIEW shows the snapshot held in the session, SETTINGS shows session and build
 * data, and the other tabs load their rows through Loaded. Null timestamps print as "none".
 */
@Composable
private fun AdminTabContent(tab: AdminNavTab, session: AdminSessionState.Authenticated, api: QuavoVikAdminApi) {
    when (tab) {
        AdminNavTab.OVERVIEW -> with(session.overview) {
            Text("Environment: $environmentName · generated at ${generatedAtUtc ?: "none"}")
            Text("Database: $databaseStatus · cache: $cacheStatus")
            Text("Accounts: $totalAccounts · active sessions: $activeSessions · open support cases: $openSupportCases")
            Text("Football competitions: $footballCompetitionsCount · fixtures: $footballFixturesCount")
            Text("Last football sync: ${lastFootballSyncUtc ?: "none"}")
            Text("Football hourly budget: $footballHourlyBudgetUsed used of $footballHourlyBudgetLimit")
            Text("Flight lab sessions: $flightLabSessionsCount · keno lab draws: $kenoLabDrawsCount")
            Text("Audit events (24 h): $auditEventsLast24Hours")
            Text(scopeNotice)
        }
        AdminNavTab.ACCOUNTS -> Loaded({ api.getAccounts().items }) { accounts ->
            accounts.forEach {
                Text(
                    "${it.emailMasked} · roles: ${it.roles.joinToString()} · MFA: ${it.mfaEnabled} · " +
                        "locked out: ${it.isLockedOut} · active sessions: ${it.activeSessionCount}"
                )
            }
        }
        AdminNavTab.FOOTBALL -> Loaded({ api.getFootballDiagnostics() }) {
            Text("Provider: ${it.providerName} · credential configured: ${it.credentialConfigured}")
            Text("Hourly budget: ${it.hourlyBudgetUsed} used of ${it.hourlyBudgetLimit}")
            Text("Competitions: ${it.competitionsCount} · fixtures: ${it.fixturesCount}")
            it.recentRuns.forEach { run ->
                Text(
                    "${run.jobName}: ${run.status} · requests used: ${run.requestsUsed} · " +
                        "records upserted: ${run.recordsUpserted} · started ${run.startedAtUtc}"
                )
            }
        }
        AdminNavTab.AUDIT -> Loaded({ api.getAuditEvents().items }) { events ->
            events.forEach { Text("${it.occurredAtUtc} ${it.eventType} · correlation ${it.correlationId} · ${it.detailsJson}") }
        }
        AdminNavTab.SUPPORT -> Loaded({ api.getSupportCases() }) { cases ->
            cases.forEach {
                Text("${it.subject} · ${it.category} · ${it.priority} · ${it.status}\n${it.description}\nCreated ${it.createdAtUtc}")
            }
        }
        AdminNavTab.SETTINGS -> {
            Text("Signed in as ${session.email}")
            Text("Roles: ${session.roles.joinToString()}")
            Text("App version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        }
    }
}

/** Loads a tab's data each time the tab is opened; loading and failure show as text. */
@Composable
private fun <T> Loaded(load: suspend () -> T, content: @Composable (T) -> Unit) {
    // Null until the first reply. Each tab's when-branch holds its own copy, so changing tabs
    // starts again from null and loads again.
    var result by remember { mutableStateOf<Result<T>?>(null) }
    // Keyed on Unit, so it runs once per entry into composition, and a new load lambda passed on
    // recomposition does not restart it. Leaving the tab cancels the coroutine running the load.
    LaunchedEffect(Unit) { result = runCatching { load() } }
    val loaded = result
    when {
        loaded == null -> Text("Loading…")
        loaded.isSuccess -> content(loaded.getOrThrow())
        else -> Text(loaded.exceptionOrNull()?.message ?: "Request failed")
    }
}
