/*
 * Carries the login username, for example mdb_ws1, as both its name and its string form.
 */
package com.solrono.marpledb.trino.auth

import java.security.Principal

final case class MarpleDBPrincipal(user: String) extends Principal:
  override def getName: String = user

  override def toString: String = user
