/*
 * Tests the "marpledb" password authenticator end to end, finding the plugin through ServiceLoader
 * as Trino would and building each authenticator from JDBC settings. Helpers write tokens straight
 * into the _mdb.mdb_token table and read back last_used, so the tests need that table in the live
 * database. Admin logins, token logins and each rejection are checked by the exact
 * AccessDeniedException message, including its "Access Denied: " prefix.
 */
package com.solrono.marpledb.trino.auth

import io.trino.spi.Plugin
import io.trino.spi.security.{AccessDeniedException, PasswordAuthenticator}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.sql.{DriverManager, Timestamp}
import java.time.Instant
import java.util.ServiceLoader
import scala.jdk.CollectionConverters.*
import scala.util.Using

/** Runs against the PostgreSQL database that .ci/run prepares. */
class MarpleDBAuthPluginTest:
  private val url   = "jdbc:postgresql://localhost:5432/marpledb"
  private val props = Map(
    "marpledb.jdbc-url"      -> url,
    "marpledb.jdbc-user"     -> "marpledb",
    "marpledb.jdbc-password" -> "marpledb"
  )

  /**
   * Collects factories from every plugin on the classpath, so any other plugin offering
   * authenticators would also appear in pluginOffersMarpleDBFactory.
   */
  private def factories =
    ServiceLoader.load(classOf[Plugin]).asScala.toList.flatMap(_.getPasswordAuthenticatorFactories.asScala)

  private def authenticator(config: Map[String, String] = props): PasswordAuthenticator =
    factories.find(_.getName == "marpledb").get.create(config.asJava)

  private def assertDenied(auth: PasswordAuthenticator, user: String, password: String, message: String): Unit =
    val ex = assertThrows(classOf[AccessDeniedException], () => auth.createAuthenticatedPrincipal(user, password))
    assertEquals(s"Access Denied: $message", ex.getMessage)

  private def connect = DriverManager.getConnection(url, "marpledb", "marpledb")

  private def insertToken(workspace: String, expiresAt: Instant | Null): String =
    // A random UUID without hyphens gives "mdb_" followed by 32 hex characters.
    val token = "mdb_" + java.util.UUID.randomUUID().toString.replace("-", "")
    Using.resource(connect) { conn =>
      val ps = conn.prepareStatement("INSERT INTO _mdb.mdb_token (token, workspace_id, expires_at) VALUES (?, ?, ?)")
      ps.setString(1, token)
      ps.setString(2, workspace)
      // A null instant is stored as SQL NULL, giving a token with no expiry.
      ps.setTimestamp(3, if expiresAt == null then null else Timestamp.from(expiresAt))
      ps.executeUpdate()
    }
    token

  private def lastUsed(token: String): Timestamp =
    Using.resource(connect) { conn =>
      val ps = conn.prepareStatement("SELECT last_used FROM _mdb.mdb_token WHERE token = ?")
      ps.setString(1, token)
      val rs = ps.executeQuery()
      rs.next()
      rs.getTimestamp(1)
    }

  @Test def pluginOffersMarpleDBFactory(): Unit =
    assertEquals(List("marpledb"), factories.map(_.getName))

  @Test def configurationErrorsNameTheKey(): Unit =
    // Each required key must fail both when removed and when set to blank, so a blank value counts
    // as missing.
    for key <- props.keys; config <- List(props - key, props + (key -> "  ")) do
      val ex = assertThrows(classOf[IllegalArgumentException], () => authenticator(config))
      assertEquals(s"Missing required property: $key", ex.getMessage)
    val ex = assertThrows(
      classOf[IllegalArgumentException],
      () => authenticator(props + ("marpledb.jdbc-pool-max-size" -> "four"))
    )
    assertEquals("Invalid integer property: marpledb.jdbc-pool-max-size", ex.getMessage)

  @Test def adminLogsInWithJdbcCredentials(): Unit =
    // The padded " 2 " is accepted, so integer values are trimmed before parsing.
    val auth = authenticator(props + ("marpledb.jdbc-pool-max-size" -> " 2 "))
    // The password "marpledb:marpledb" pairs the JDBC user with its password; the bare password
    // "marpledb" is denied.
    assertEquals("admin@company.example", auth.createAuthenticatedPrincipal("admin@company.example", "marpledb:marpledb").getName)
    assertDenied(auth, "admin@company.example", "marpledb", "Invalid credentials")

  @Test def tokenLogsInToItsWorkspace(): Unit =
    val auth  = authenticator()
    val token = insertToken("w", Instant.now().plusSeconds(3600))
    assertEquals("mdb_w", auth.createAuthenticatedPrincipal("mdb_w", token).getName)
    // Both "mdb_w" and the bare workspace "w" are accepted, and the principal keeps the name as
    // given.
    assertEquals("w", auth.createAuthenticatedPrincipal("w", token).getName)
    assertNotNull(lastUsed(token))

  @Test def tokenErrors(): Unit =
    val auth = authenticator()
    assertDenied(auth, "mdb_w", " ", "Missing password/token")
    assertDenied(auth, "mdb_w", "abc", "Invalid token format")
    // Prefix plus 47 characters is rejected on format, while "mdb_unknown" passes the format check
    // and fails only on lookup.
    assertDenied(auth, "mdb_w", "mdb_" + "x" * 47, "Invalid token format")
    assertDenied(auth, "mdb_w", "mdb_unknown", "Invalid token")
    // The token expired one second ago, so expiry is compared against the current time.
    assertDenied(auth, "mdb_w", insertToken("w", Instant.now().minusSeconds(1)), "Token expired")
    assertDenied(
      auth,
      "mdb_other",
      insertToken("w", null),
      "Requested workspace doesn't match token. Use mdb_<workspace_id> as the username."
    )
