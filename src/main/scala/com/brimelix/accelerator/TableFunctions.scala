/*
 * Wraps a table Dataset to hand out a DataFrameWriterV2 aimed at the full table name its TableSpec
 * gives.
 */
package com.brimelix.accelerator

import com.brimelix.accelerator.database.{Table, TableSpec}
import org.apache.spark.sql._

import scala.reflect.runtime.universe._

class TableFunctions[T <: Table[T]: TypeTag: TableSpec](private val ds: Dataset[T]) {

  private val tableConfig = implicitly[TableSpec[T]]

  def writer: DataFrameWriterV2[T] = ds.writeTo(tableConfig.fullName)
}
