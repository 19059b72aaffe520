/*
 * Derives a snake_case table name from the type's simple name. Database, reader and partitioning
 * each come from an implicit in scope, or else from a default.
 */
package com.brimelix.accelerator.database

import com.brimelix.accelerator.database.partitioning.{NoPartitioning, Partitioning}
import org.apache.spark.sql.Encoder

import scala.reflect.runtime.{universe => u}

object TableSpec {
  /**
   * Example: a type printed as a.b.UserEvent2Log loses everything up to the last dot, then splits
   * before capitals and at digit boundaries into user_event_2_log.
   */
  def defaultTableName[T: u.TypeTag]: String =
    u.typeOf[T]
      .toString
      .replaceAll(".+\\.", "")
      .split("(?<=\\d)(?=\\D)|(?=\\d)(?<=\\D)|(?=[A-Z])") // get words from camelcase despite digits
      .mkString("_")
      .toLowerCase

  def of[T <: Table[T]: Encoder: u.TypeTag](implicit
      ts: TableSpec[T] = null
  ): TableSpec[T] =
    Option(ts).getOrElse(defaultSpec[T])

  implicit def defaultSpec[T <: Table[T]: Encoder: u.TypeTag]: TableSpec[T] =
    new TableSpec[T]
}

class TableSpec[T <: Table[T]: Encoder: u.TypeTag] {

  def tableName: String = TableSpec.defaultTableName[T]

  def database(implicit db: Database[T] = null): Database[T] =
    Option(db).getOrElse(new Database[T]("default"))

  def reader(implicit tr: TableReader[T] = null): TableReader[T] =
    Option(tr).getOrElse(new TableReader[T]()(implicitly[Encoder[T]], implicitly[u.TypeTag[T]], this))

  def partitioning(implicit
      p: Partitioning[T] = null
  ): Partitioning[T] = // Falls back to no partitioning when none is provided
    Option(p).getOrElse(new NoPartitioning[T] {})

  def fullName: String = s"${database.name}.$tableName"
}
