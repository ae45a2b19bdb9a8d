/*
 * Authenticates Trino logins in one of two ways: a fixed admin name whose password carries the
 * database credentials, or mdb_ API tokens looked up in the database through a cache. Only cache
 * misses query the database; the expiry and workspace checks run against the cached row on every
 * login.
 */
package com.solrono.marpledb.trino.auth

import com.github.benmanes.caffeine.cache.{Cache, Caffeine}
import com.solrono.marpledb.trino.auth.MarpleDBPasswordAuthenticatorFactory.Config
import com.zaxxer.hikari.HikariDataSource
import io.trino.spi.security.{AccessDeniedException, PasswordAuthenticator}

import java.security.Principal
import java.time.Instant
import java.util.concurrent.TimeUnit
import scala.util.Using

final class MarpleDBPasswordAuthenticator(ds: HikariDataSource, cfg: Config) extends PasswordAuthenticator:
  private val tokenCache: Cache[String, TokenRow] = Caffeine.newBuilder()
    .expireAfterWrite(10, TimeUnit.MINUTES)
    .maximumSize(10_000)
    .build[String, TokenRow]()

  override def createAuthenticatedPrincipal(user: String, password: String): Principal =
    // A non-matching admin password falls through to the token checks rather than failing here.
    if user == "admin@company.example" then
      // The admin password has the form <jdbcUser>:<jdbcPassword>; any other shape is rejected
      try password.split(":", 2) match
        case Array(jdbcUser, jdbcPassword) =>
          if jdbcUser == cfg.jdbcUser && jdbcPassword == cfg.jdbcPassword then return MarpleDBPrincipal(user)
      catch
        case _: Exception => throw new AccessDeniedException("Invalid credentials")

    val token = Option(password).map(_.trim).getOrElse("")
    if token.isEmpty then throw new AccessDeniedException("Missing password/token")

    // Basic format check before hitting cache/DB
    if !token.startsWith("mdb_") || token.length > 50 then
      throw new AccessDeniedException("Invalid token format")

    // Cache by raw token string; Caffeine handles coalescing/expiry
    val row = tokenCache.get(token, verifyToken)
    // Rows stay cached for ten minutes, so expiry is rechecked here on each login; None means the
    // token never expires.
    if row.expiresAt.exists(_ <= Instant.now().getEpochSecond) then throw new AccessDeniedException("Token expired")

    // Usernames mdb_ws1 and ws1 both match workspace ws1.
    if user.stripPrefix("mdb_") != row.workspaceId then throw new AccessDeniedException(
      "Requested workspace doesn't match token. Use mdb_<workspace_id> as the username."
    )

    MarpleDBPrincipal(user)

  /** Verifies a mdb_* API token. The token itself proves the subject, the username is just a hint for the workspace the
    * user intends to access.
    */
  private def verifyToken(token: String): TokenRow =
    // Closes all resources in reverse order; get rethrows failures, including the unknown-token
    // denial.
    Using.Manager { use =>
      val conn = use(ds.getConnection)
      val ps   = use(conn.prepareStatement(VerifySql))
      ps.setString(1, token)

      val rs = use(ps.executeQuery())
      if !rs.next() then throw new AccessDeniedException("Invalid token")

      val expiresAt = Option(rs.getTimestamp("expires_at"))
      TokenRow(expiresAt.map(_.toInstant.getEpochSecond), rs.getString("workspace_id"))
    }.get

  private val VerifySql =
    """
      |UPDATE _mdb.mdb_token t
      |SET last_used = CURRENT_TIMESTAMP
      |WHERE t.token = ?
      |RETURNING t.expires_at, t.workspace_id
      |""".stripMargin

final private[auth] case class TokenRow(expiresAt: Option[Long], workspaceId: String)
