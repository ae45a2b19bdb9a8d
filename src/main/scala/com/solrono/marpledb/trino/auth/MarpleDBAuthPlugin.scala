/*
 * Exposes one password authenticator factory to Trino, which builds authenticators backed by a
 * database of mdb_ tokens.
 */
package com.solrono.marpledb.trino.auth

import io.trino.spi.Plugin
import io.trino.spi.security.PasswordAuthenticatorFactory

import java.util.Collections.singletonList

final class MarpleDBAuthPlugin extends Plugin:
  override def getPasswordAuthenticatorFactories: java.lang.Iterable[PasswordAuthenticatorFactory] =
    singletonList(new MarpleDBPasswordAuthenticatorFactory())
