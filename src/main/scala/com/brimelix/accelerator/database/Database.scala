/*
 * Names the database that holds table type T; a String converts implicitly, and a null name is
 * rejected.
 */
package com.brimelix.accelerator.database

import scala.language.implicitConversions

case class Database[T <: Table[T]](name: String) {
  require(name != null, "A database must have a name")
}

object Database{
  implicit def string2Db[T <: Table[T]](s: String): Database[T] = Database(s)
}
