package com.brimelix.accelerator

import com.brimelix.utils.SparkUtils._
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql._
import org.apache.spark.sql.functions.lit

import scala.reflect.runtime.universe._

final class EnrichedDataset[T](private val ds: Dataset[T]) extends AnyVal {

  /**
    * Extends dataframe with missing columns to satisfy struct given as type parameter.
    * Every field of the struct that is missing in the dataframe has to be nullable.
    * Otherwise it will fail on runtime.
    */
  def embrace[U: Encoder: TypeTag]: Dataset[U] = {
    // Case-insensitive match: a column "ID" satisfies field "id" and is not added.
    val source = ds.columns.map(_.toLowerCase).toSet
    val missingFields = schemaOf[U]
      .collect {
        case StructField(n, t, nl, _) if !source.contains(n.toLowerCase) =>
          if (!nl) {
            throw new RuntimeException(
              s"Column '$n' has to be nullable to work with embrace function."
            )
          }
          (n, t)
      }
    (if (missingFields.nonEmpty) {
       // Null literals are cast to each field's type, so cast[U] finds matching column types.
       ds.withColumns(missingFields.map(c => (c._1, lit(null).cast(c._2))): _*)
     } else {
       ds
     }).cast[U]
  }

}
