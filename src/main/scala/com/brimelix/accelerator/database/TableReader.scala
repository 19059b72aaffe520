/*
 * Loads the catalog table named database.table by T's implicit TableSpec and turns it into
 * Dataset[T] via the imported cast.
 */
package com.brimelix.accelerator.database

import com.brimelix.utils.SparkUtils._
import org.apache.spark.sql._

import scala.reflect.runtime.universe._

class TableReader[T <: Table[T] : Encoder : TypeTag : TableSpec]{

  def read(implicit spark: SparkSession): Dataset[T] = {
    val tableConfig = implicitly[TableSpec[T]]
    spark.table(s"${tableConfig.database.name}.${tableConfig.tableName}").cast[T]
  }
}
