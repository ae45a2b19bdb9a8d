/*
 * Builds the authenticator from Trino's property map. It parses and validates the marpledb.*
 * settings into a Config, opens a Hikari connection pool with them, and hands both to the
 * authenticator. The authenticator uses the pool for token lookups and the same credentials for
 * the admin login.
 */
package com.solrono.marpledb.trino.auth

import com.solrono.marpledb.trino.auth.MarpleDBPasswordAuthenticatorFactory.Config
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import io.trino.spi.security.{PasswordAuthenticator, PasswordAuthenticatorFactory}

import java.util.Map as JMap

final class MarpleDBPasswordAuthenticatorFactory extends PasswordAuthenticatorFactory:
  override def getName: String = "marpledb"

  override def create(config: JMap[String, String]): PasswordAuthenticator =
    val cfg    = Config.from(config)
    val hikari = HikariConfig()
    hikari.setJdbcUrl(cfg.jdbcUrl)
    hikari.setUsername(cfg.jdbcUser)
    hikari.setPassword(cfg.jdbcPassword)
    hikari.setMaximumPoolSize(cfg.poolMaxSize)
    // Zero minimum idle lets the pool drop all idle connections between token lookups.
    hikari.setMinimumIdle(0)
    hikari.setPoolName("marpledb_password_auth")
    // The token query updates last_used, so auto-commit is what persists that update.
    hikari.setAutoCommit(true)
    val ds = HikariDataSource(hikari)

    MarpleDBPasswordAuthenticator(ds, cfg)

object MarpleDBPasswordAuthenticatorFactory:
  final case class Config(jdbcUrl: String, jdbcUser: String, jdbcPassword: String, poolMaxSize: Int)

  object Config:
    /**
     * Values are trimmed; null or whitespace-only values fail.
     */
    private def requireNonEmpty(map: JMap[String, String], key: String): String =
      val v = map.get(key)
      if v == null || v.trim.isEmpty then throw new IllegalArgumentException(s"Missing required property: $key")
      else v.trim

    private def getOrDefault(map: JMap[String, String], key: String, defaultValue: String): String =
      val v = map.get(key)
      if v == null || v.trim.isEmpty then defaultValue else v.trim

    /**
     * Absent or blank gives the default, " 8 " gives 8, and "abc" raises IllegalArgumentException
     * naming the key.
     */
    private def getOrDefaultInt(map: JMap[String, String], key: String, defaultValue: Int): Int =
      val v = map.get(key)
      if v == null || v.trim.isEmpty then defaultValue
      else
        try v.trim.toInt
        catch
          case _: NumberFormatException => throw new IllegalArgumentException(s"Invalid integer property: $key")

    def from(map: JMap[String, String]): Config =
      Config(
        jdbcUrl = requireNonEmpty(map, "marpledb.jdbc-url"),
        jdbcUser = requireNonEmpty(map, "marpledb.jdbc-user"),
        jdbcPassword = requireNonEmpty(map, "marpledb.jdbc-password"),
        poolMaxSize = getOrDefaultInt(map, "marpledb.jdbc-pool-max-size", 4)
      )
