package com.brimelix.accelerator

import com.brimelix.accelerator.database.{Table, TableSpec}
import com.brimelix.utils.DataRange
import com.brimelix.utils.SparkUtils._
import org.apache.spark.sql._

import scala.reflect.runtime.universe._

final class EnrichedSparkSession(private val spark: SparkSession) extends AnyVal {

  /**
    * Initializes table for given type as dataframe and filter data using dataRange parameter.
    *
    * When dataRange is null the whole table is loaded.
    */
  def loadTable[T <: Table[T]: Encoder: TypeTag](
      dataRange: DataRange[_] = null
  )(
      implicit spec: TableSpec[T]
  ): Dataset[T] = {
    val baseRead = spec.reader.read(spark)
    // A null dataRange returns the raw read without cast[T]; only the filtered path is cast after
    // the where clause.
    Option(dataRange).fold(baseRead) { dr =>
      baseRead.where(dr.queryString).cast[T]
    }
  }

}
