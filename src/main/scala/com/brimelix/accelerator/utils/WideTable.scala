/*
 * Adds extension methods to any Dataset so its columns can be aligned with an existing catalog
 * table and then written to it. `embrace` and `embraceFrom` reshape the columns to match the
 * table's schema. `writeTable` picks a writer by the Spark major version and by the write mode.
 * `insertInto` and `insertDistinctInto` chain the two steps and refuse overwrite.
 */
package com.brimelix.accelerator.utils

import com.brimelix.utils.SparkUtils.ds2DatasetFunctions
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.{DataFrame, Dataset}

trait WideTable {

  implicit class DsFunctions(private val ds: Dataset[_]) {

    // Selects the table's columns in table order, casting existing ones and filling missing ones with nulls
    def embrace(tableName: String): DataFrame = {
      val spk = ds.sparkSession
      import spk.implicits._
      val columns = ds.columns.toSet
      // Column names and type strings come from the catalog, so dataset columns the table lacks
      // are dropped. The result follows the catalog's column order.
      val embracedColumns = spk.catalog.listColumns(tableName).select("name", "dataType").as[(String, String)].collect().map {
        case (name, dataType) =>
          if (columns.contains(name))
            col(name).cast(dataType)
          else
            lit(null).cast(dataType).as(name)
      }
      ds.select(embracedColumns: _*)
    }

    /**
     * When the table does not exist, the dataset is returned with its columns unchanged. Otherwise
     * the embraced frame also gets the explicit casts found below.
     */
    def embraceFrom(tableName: String): DataFrame = {
      val spk = ds.sparkSession
      val tableExists = spk.catalog.tableExists(tableName)
      val defaultEmbrace = if (tableExists) ds.embrace(tableName) else ds
      val dsSchema = ds.schema.map(e => (e.name, e.dataType)).toMap

      // Only fields that exist in both schemas and differ in type are kept. For example, a dataset
      // `id` of string type against a table `id` of long type becomes `id ->
      // col("id").cast(long)`.
      val different = (if (tableExists) spk.table(tableName).schema else Nil).collect {
        case tableField if dsSchema.contains(tableField.name) && tableField.dataType != dsSchema(tableField.name) =>
          tableField.name -> col(tableField.name).cast(tableField.dataType)
      }

      if (different.nonEmpty) defaultEmbrace.toDF.withColumns(different: _*) else defaultEmbrace.toDF
    }

    def writeTable(location: String, writeMode: String = "partition", partitions: Seq[String] = Nil,
                   options: Map[String, String] = Map.empty): Unit = {
      require(!options.contains("replaceWhere"), "replaceWhere can only be passed by the writeCondition parameter")
      val spk = ds.sparkSession
      // A version string beginning "3." selects Spark3Writer and one beginning "2." selects
      // Spark2Writer. Any other version throws before anything is written.
      val writer = spk.sparkContext.version.substring(0, 2) match {
        case "3." => new Spark3Writer(ds, location, partitions, options)
        case "2." => new Spark2Writer(ds, location, partitions, options)
        case _ => throw new RuntimeException("We only support Spark 2 and Spark 3 currently")
      }
      val mode = writeMode.toLowerCase
      // The "overwrite" mode, or a table not yet in the catalog, always leads to a full overwrite.
      if (mode != "overwrite" && spk.catalog.tableExists(location)) {
        mode match {
          case null | "append" | "" => writer.append()
          case "partition" => writer.overWritePartition()
          // Any other mode string is used, as given, as a replaceWhere condition, and this path always
          // uses Spark2Writer whatever the Spark version.
          case _ => new Spark2Writer(ds, location, partitions, options).replaceWhere(writeMode)
        }
      } else {
        writer.overWrite()
      }
    }

    def insertInto(destTableName: String, writeMode: String = "append", partitions: Seq[String] = Nil): Unit = {
      // Partition columns are passed on only in "partition" mode with a non-empty list. Otherwise
      // `writeTable` gets its default empty list.
      require(writeMode.toLowerCase != "overwrite", s"overwrite is not allowed in insertInto table: $destTableName")
      if (writeMode.toLowerCase.equals("partition") && partitions.nonEmpty) {
        ds.embraceFrom(destTableName).writeTable(destTableName, writeMode, partitions)
      } else {
        ds.embraceFrom(destTableName).writeTable(destTableName, writeMode)
      }
    }

    def insertDistinctInto(destTableName: String, writeMode: String = "append", partitions: Seq[String] = Nil): Unit = {
      require(writeMode.toLowerCase != "overwrite", s"overwrite is not allowed in insertInto table: $destTableName")
      if (writeMode.toLowerCase.equals("partition") && partitions.nonEmpty) {
        // Deduplication runs after alignment, so rows are compared only on the table's columns.
        ds.embraceFrom(destTableName).distinct().writeTable(destTableName, writeMode, partitions)
      } else {
        ds.embraceFrom(destTableName).distinct().writeTable(destTableName, writeMode)
      }
    }

  }

}
