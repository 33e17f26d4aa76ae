// Stand-in for the admin API backend, which can't be had here: every path of QuavoVikAdminApi on
// 127.0.0.1, in memory, with CSRF, sessions, lockout, RFC 6238 TOTP and an audit log.
package com.quavovik.admin.stubs

import com.google.gson.Gson
import com.quavovik.admin.api.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Instant
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class AdminApiStandIn(port: Int = 0) {
    private class Account(val id: String, val email: String, val password: String, val roles: List<String>, val secret: ByteArray) {
        var failedSignIns = 0
        val lockedOut get() = failedSignIns >= 5
    }

    private val gson = Gson()
    private val accounts = listOf(
        Account("acct-1", ADMIN_EMAIL, ADMIN_PASSWORD, listOf("Admin", "Support"), ADMIN_TOTP_SECRET),
        Account("acct-2", "support@quavovik.test", "support-2026", listOf("Support"), "support-secret".toByteArray())
    )
    private val sessions = mutableMapOf<String, Account>()
    private val verifiedSessions = mutableSetOf<String>()
    private val audit = mutableListOf<AdminAuditEventDto>()
    private val supportCases = listOf(
        SupportCaseDto("case-1", "Cannot reset password", "Account", "High", "Open", "Reset email never arrives.", ago(10_800)),
        SupportCaseDto("case-2", "Fixture times wrong", "Football", "Normal", "Closed", "Kick-off an hour late.", ago(172_800))
    )
    private val football = AdminFootballDiagnosticsDto(
        "stand-in provider", false, 0, 100, 4, 48, listOf(
            AdminFootballRunDto("run-2", "fixtures-sync", "Succeeded", 12, 48, ago(1_200)),
            AdminFootballRunDto("run-1", "competitions-sync", "Failed", 3, 0, ago(18_000))
        )
    )
    // The default executor takes one exchange at a time: no locks needed.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { runCatching { handle(it) }.onFailure { _ -> reply(it, 500) } }
        start()
    }

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    /** Revokes every session. */
    fun endAllSessions() = sessions.clear()

    private fun handle(exchange: HttpExchange) {
        val cookies = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim().split("=", limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
        val sid = cookies["bz_sid"]
        val signedIn = sid?.let { sessions[it] }
        val path = exchange.requestURI.path
        val token = exchange.requestHeaders.getFirst("X-XSRF-TOKEN")
        if (exchange.requestMethod == "POST" && (token == null || token != cookies["XSRF-TOKEN"])) return reply(exchange, 403)
        when (path.removePrefix("/api/v1/")) {
            "auth/csrf" -> {
                exchange.responseHeaders.add("Set-Cookie", "XSRF-TOKEN=${UUID.randomUUID()}; Path=/")
                reply(exchange, 200, CsrfTokenResponseDto())
            }
            "auth/login" -> {
                val body = gson.fromJson(exchange.requestBody.reader(), LoginBody::class.java)
                val account = accounts.firstOrNull { it.email.equals(body.email, ignoreCase = true) }
                when {
                    account == null -> reply(exchange, 401)
                    account.lockedOut -> reply(exchange, 423)
                    account.password != body.password -> {
                        account.failedSignIns++
                        reply(exchange, 401, null, "auth.sign_in_failed", account)
                    }
                    else -> {
                        account.failedSignIns = 0
                        val opened = UUID.randomUUID().toString()
                        sessions[opened] = account
                        exchange.responseHeaders.add("Set-Cookie", "bz_sid=$opened; Path=/; HttpOnly")
                        reply(exchange, 200, profile(account, false, opened), "auth.sign_in", account)
                    }
                }
            }
            "auth/mfa/totp/verify" -> {
                val code = gson.fromJson(exchange.requestBody.reader(), TotpBody::class.java).code
                val step = Instant.now().epochSecond / 30
                when {
                    signedIn == null -> reply(exchange, 401)
                    (step - 1..step + 1).none { totp(signedIn.secret, it) == code } ->
                        reply(exchange, 400, null, "auth.mfa_failed", signedIn)
                    else -> {
                        verifiedSessions += sid!!
                        reply(exchange, 200, profile(signedIn, true, sid), "auth.mfa_verified", signedIn)
                    }
                }
            }
            "auth/logout" -> {
                sid?.let { sessions.remove(it) }
                exchange.responseHeaders.add("Set-Cookie", "bz_sid=; Path=/; Max-Age=0")
                reply(exchange, 204, null, "auth.sign_out", signedIn)
            }
            else -> when {
                signedIn == null || sid !in verifiedSessions -> reply(exchange, 401)
                else -> admin(path.removePrefix("/api/v1/admin/"))?.let { reply(exchange, 200, it) } ?: reply(exchange, 404)
            }
        }
    }

    private fun admin(path: String): Any? {
        val budgetUsed = football.recentRuns.filter { it.startedAtUtc > ago(3_600) }.sumOf { it.requestsUsed }
        return when (path) {
            "overview" -> with(football) {
                AdminOverviewDto(
                    "local stand-in", ago(0), "In memory", "None", accounts.size, sessions.size,
                    supportCases.count { it.status != "Closed" }, competitionsCount, fixturesCount,
                    recentRuns.filter { it.status == "Succeeded" }.maxOfOrNull { it.startedAtUtc }, budgetUsed,
                    hourlyBudgetLimit, 0, 0, audit.count { it.occurredAtUtc > ago(86_400) }, "Stand-in data only."
                )
            }
            "accounts" -> AdminAccountDirectoryDto(accounts.map { account ->
                val live = sessions.values.count { it == account }
                AdminAccountSummaryDto(account.id, mask(account.email), account.roles, true, account.lockedOut, live)
            })
            "support-cases" -> supportCases
            "football/diagnostics" -> football.copy(hourlyBudgetUsed = budgetUsed)
            "audit-logs" -> AdminAuditLogDto(audit.reversed())
            else -> null
        }
    }

    private fun profile(account: Account, verified: Boolean, sid: String?) =
        UserProfileResponseDto(account.id, account.email, account.roles, true, verified, sid)

    private fun mask(email: String) = email.take(1) + "***" + email.substring(email.indexOf('@'))

    /** Audits an account's event, if any, under a fresh correlation id, then answers. */
    private fun reply(exchange: HttpExchange, status: Int, body: Any? = null, event: String? = null, account: Account? = null) {
        if (event != null && account != null) {
            val details = gson.toJson(mapOf("account" to mask(account.email)))
            audit += AdminAuditEventDto(audit.size + 1L, ago(0), event, UUID.randomUUID().toString(), details)
        }
        val bytes = body?.let { gson.toJson(it).toByteArray() }
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let(exchange.responseBody::write)
        exchange.close()
    }

    companion object {
        const val ADMIN_EMAIL = "admin@quavovik.test"
        const val ADMIN_PASSWORD = "admin-pass-2026"

        /** RFC 6238's own test key, ASCII "12345678901234567890". */
        val ADMIN_TOTP_SECRET = "12345678901234567890".toByteArray()

        /** Whole-second UTC time, so that the strings sort as the instants do. */
        private fun ago(seconds: Long) = Instant.now().minusSeconds(seconds).toString().take(19) + "Z"

        /** RFC 6238 TOTP of one 30-second step: HMAC-SHA1, dynamic truncation, 6 digits. */
        fun totp(secret: ByteArray, step: Long): String {
            val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
                .doFinal(ByteBuffer.allocate(8).putLong(step).array())
            val binary = ByteBuffer.wrap(hash, hash.last().toInt() and 0x0f, 4).int and 0x7fffffff
            return "%06d".format(binary % 1_000_000)
        }
    }
}
