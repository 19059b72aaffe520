/*
 * Adds helpers to a SparkSession for loading catalog tables as typed Datasets or untyped
 * DataFrames, optionally narrowed by a DataRange's filter string.
 */
package com.brimelix.accelerator.utils

import com.brimelix.accelerator.database.{Database, Table, TableReader}
import com.brimelix.utils.DataRange
import com.brimelix.utils.SparkUtils.ds2DatasetFunctions
import org.apache.spark.sql.{DataFrame, Dataset, Encoder, SparkSession}

import scala.reflect.runtime.universe.TypeTag

object SparkUtils {

  implicit class SparkFunctions(private val spk: SparkSession) {

    def readTable[T <: Table[T] : Encoder : TypeTag](dataBase: String = "default", dataRange: DataRange[T] = null)
                                                    (implicit reader: TableReader[T],
                                                     db: Database[T] = new Database[T](dataBase)): Dataset[T] = {
      // The implicit TableReader decides how and where rows are read; dataBase is only a default
      // for the implicit Database.
      val defaultRead = reader.read(spk)
      if(dataRange != null)
        // The where filter yields a DataFrame, so cast restores the Dataset[T] type.
        defaultRead.where(dataRange.queryString).cast[T]
      else defaultRead
    }

    def readData(path: String, dataRange: DataRange[_] = null): DataFrame = {
      require(path != null, message = "A database name must provide to readToDataFrame Function")
      // The path goes to spk.table, so it must name a catalog table, not a file location.
      val defaultRead = spk.table(path)
      // A null dataRange returns the whole table unfiltered.
      if(dataRange != null)
        defaultRead.where(dataRange.queryString)
      else defaultRead
    }
  }

}
