package com.quavovik.admin

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import com.quavovik.admin.api.*
import com.quavovik.admin.security.KeystoreSessionStore
import com.quavovik.admin.stubs.AdminApiStandIn
import com.quavovik.admin.stubs.InMemoryAndroidKeyStore
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

/** The app as it starts here: Robolectric runs MainActivity against the admin API stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // install adds the provider only when none is registered under that name, so calling it
        // before every test is harmless.
        InMemoryAndroidKeyStore.install()
        // Set before setup(), since the screen reads the property only once, when its client is
        // first remembered.
        System.setProperty("api.base.url", standIn.baseUrl)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun signInShowsItsChecksAndHttpErrors() {
        click("Sign in")
        await("Enter a valid administrative email address.")
        type("Email", AdminApiStandIn.ADMIN_EMAIL)
        type("Password", "not-the-password")
        click("Sign in")
        await("HTTP 401")
        assertTrue(shown("Password"))
    }

    @Test
    fun signInMfaEveryTabAndSignOut() {
        signIn()
        type("Authenticator code", "12345")
        click("Verify")
        await("Enter a valid 6-digit TOTP authenticator code.")
        verify()
        // The 12 comes from the only run in the last hour, the succeeded one with 12 requests; the
        // failed run with 3 requests started five hours back.
        await("Football hourly budget: 12 used of 100")
        assertTrue(KeystoreSessionStore(activity).getSessionCookie()!!.startsWith("bz_sid="))
        click("Accounts")
        await("a***@quavovik.test · roles: Admin, Support · MFA: true · locked out: false")
        click("Football")
        await("fixtures-sync: Succeeded · requests used: 12")
        click("Audit")
        await("auth.mfa_verified")
        click("Support")
        await("Cannot reset password · Account · High · Open")
        click("Settings")
        await("Signed in as ${AdminApiStandIn.ADMIN_EMAIL}")
        await("App version 0.8.0-rc (2)")
        click("Sign out")
        await("QuavoVik Admin")
        assertNull(KeystoreSessionStore(activity).getSessionCookie())
    }

    @Test
    fun refreshAfterTheSessionIsDroppedReturnsToSignIn() {
        signIn()
        verify()
        await("Refresh")
        // The server forgets the session while the app still holds its cookie, so the next refresh
        // gets a 401.
        standIn.endAllSessions()
        click("Refresh")
        await("Administrative session expired (HTTP 401). Sign in again.")
        assertTrue(shown("Password"))
    }

    @Test
    fun sessionManagerClearsTheStoredSessionOnEveryFailure() = runBlocking {
        var cleared = 0
        val api = QuavoVikAdminClientFactory.create(standIn.baseUrl).first
        val manager = QuavoVikAdminSessionManager(api) { cleared++ }
        // With no CSRF cookie yet the stand-in refuses the logout.
        assertEquals(403, (runCatching { manager.signOut() }.exceptionOrNull() as HttpException).code())
        // fetchCsrf sets the XSRF cookie, so the next POST passes the CSRF check and fails on the
        // missing session instead (401). The overview GET then fails as an expired session.
        api.fetchCsrf()
        assertEquals(401, (runCatching { manager.verifyTotp("123456", "") }.exceptionOrNull() as HttpException).code())
        assertTrue(runCatching { manager.refreshOverview("", emptyList()) }.exceptionOrNull() is AdminSessionExpiredException)
        assertEquals(3, cleared)
    }

    @Test
    fun releaseBuildsNeedHttpsAndDebugCleartextOnlyGoesToLoopback() {
        assertThrows(IllegalArgumentException::class.java) { QuavoVikAdminClientFactory.create("http://127.0.0.1:5080", false) }
        assertThrows(IllegalArgumentException::class.java) { QuavoVikAdminClientFactory.create("http://admin.example", true) }
    }

    @Test
    fun jarPrefersTheHostSessionCookieAndDropsExpiredOnes() {
        val url = "https://admin.example/".toHttpUrl()
        var reported: String? = null
        val jar = QuavoVikCookieJar { reported = it }
        // Each cookie's value is its Max-Age, so the reported string shows which cookie was
        // picked.
        fun cookie(name: String, maxAge: Int) = Cookie.parse(url, "$name=$maxAge; Max-Age=$maxAge")!!
        jar.saveFromResponse(url, listOf(cookie("bz_sid", 60), cookie("__Host-bz_sid", 60)))
        assertEquals("__Host-bz_sid=60", reported)
        // Max-Age=0 expires the host-prefixed cookie, so the report falls back to bz_sid.
        jar.saveFromResponse(url, listOf(cookie("__Host-bz_sid", 0)))
        assertEquals("bz_sid=60", reported)
        assertEquals(listOf("bz_sid"), jar.loadForRequest(url).map { it.name })
    }

    private fun signIn() {
        type("Email", AdminApiStandIn.ADMIN_EMAIL)
        type("Password", AdminApiStandIn.ADMIN_PASSWORD)
        click("Sign in")
    }

    private fun verify() {
        type("Authenticator code", AdminApiStandIn.totp(AdminApiStandIn.ADMIN_TOTP_SECRET, Instant.now().epochSecond / 30))
        click("Verify")
    }

    private fun root(): SemanticsNode {
        fun find(view: View): ViewRootForTest? =
            view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // Takes the first ViewRootForTest found depth-first under the decor view and reads its
        // unmerged semantics, so each Text and each field is seen as its own node.
        return find(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.texts() = all().flatMap { node ->
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }
    }

    private fun shown(text: String) = root().texts().any { text in it }

    /** Idles the main looper until the text shows (replies come on other threads), 10 s at most. */
    private fun await(text: String) {
        repeat(500) {
            // Idling runs the main-thread work, such as recompositions, that coroutines have
            // queued since the last pass.
            shadowOf(Looper.getMainLooper()).idle()
            if (shown(text)) return
            Thread.sleep(20)
        }
        fail("\"$text\" is not shown in ${root().texts()}")
    }

    private fun type(label: String, value: String) {
        await(label)
        // Matches the label exactly against the texts of a node and its descendants; first takes
        // the outermost such node in pre-order.
        val field = root().all().first { SemanticsActions.SetText in it.config && label in it.texts() }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    }

    private fun click(text: String) {
        await(text)
        root().all().first { SemanticsActions.OnClick in it.config && text in it.texts() }
            .config[SemanticsActions.OnClick].action!!()
    }

    companion object {
        private val standIn = AdminApiStandIn()
    }
}
