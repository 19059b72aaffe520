/*
 * Gathers implicit conversions which, once imported, let Strings, Datasets and SparkSessions call
 * methods from wrapper classes: line-ending normalisation, schema embracing, table loading and
 * table writers.
 */
package com.brimelix.accelerator

import com.brimelix.accelerator.database.{Table, TableSpec}
import org.apache.spark.sql._

import scala.language.implicitConversions
import scala.reflect.runtime.universe._

object JarvisUtils {

  final implicit class EnrichedStringFormatting(val str: String) extends AnyVal {

    /** Return a copy of this string with line endings fixed to match the system default. */
    def formatLineEndings(): String = str.replaceAll("\\r\\n|\\r|\\n", System.getProperty("line.separator"))
  }

  implicit def ds2Enriched[T: Encoder](ds: Dataset[T]): EnrichedDataset[T] = new EnrichedDataset[T](ds)

  implicit def spark2Enriched(spark: SparkSession): EnrichedSparkSession = new EnrichedSparkSession(spark)

  /**
   * Applies only when a TableSpec for T is in implicit scope, because TableFunctions reads the
   * table name from it.
   */
  implicit def ds2TableFunctions[T <: Table[T]: TypeTag: TableSpec](ds: Dataset[T]): TableFunctions[T] =
    new TableFunctions(ds)

}
