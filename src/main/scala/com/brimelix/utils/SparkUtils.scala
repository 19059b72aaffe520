package com.brimelix.utils

import org.apache.spark.sql._
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.StructType

import scala.language.implicitConversions

object SparkUtils {

  /** The Spark schema of T, as its Encoder gives it. */
  def schemaOf[T: Encoder]: StructType = implicitly[Encoder[T]].schema

  final class DatasetFunctions[T](private val ds: Dataset[T]) extends AnyVal {

    /**
     * Selects the columns that U names, in U's order, and reads them as U.
     * Names match by Spark's case rules; types are not converted.
     */
    def cast[U: Encoder]: Dataset[U] = ds.select(schemaOf[U].fieldNames.map(col): _*).as[U]

    /** Adds each named column, or replaces the column of that name. */
    def withColumns(columns: (String, Column)*): DataFrame = ds.withColumns(columns.toMap)
  }

  implicit def ds2DatasetFunctions[T](ds: Dataset[T]): DatasetFunctions[T] = new DatasetFunctions[T](ds)

}
