/*
 * Writes a Dataset to a named table through either the DataFrameWriter API or the
 * DataFrameWriterV2 API. Each writer picks a partitioned or plain write from whether partition
 * columns were given, and overWritePartition rejects an empty list.
 */
package com.brimelix.accelerator.utils

import org.apache.spark.sql.Dataset

trait TableWriter {

  def overWrite(): Unit

  def overWritePartition(): Unit

  def append(): Unit
}

case class Spark2Writer(
    dataSet: Dataset[_],
    destination: String,
    partitions: Seq[String] = Nil,
    options: Map[String, String] = Map.empty
) extends TableWriter {
  /**
   * Built once at construction, so the options apply to every write mode.
   */
  private val writer = dataSet.write.options(options)
  override def overWrite(): Unit =
    if (partitions.nonEmpty) overWritePartition()
    else writer.mode("overwrite").saveAsTable(destination)

  override def overWritePartition(): Unit =
    if (partitions.nonEmpty) writer.partitionBy(partitions: _*).mode("overwrite").saveAsTable(destination)
    else throw new IllegalArgumentException(" writeCondition can not be \"partition\" when no partition provided")

  override def append(): Unit =
    if (partitions.nonEmpty) writer.partitionBy(partitions: _*).mode("append").saveAsTable(destination)
    else writer.mode("append").saveAsTable(destination)

  /**
   * Writes in Delta format, overwriting only the rows that match the predicate. Here destination
   * is passed to save as a path, not to saveAsTable as a table name.
   */
  def replaceWhere(replace: String): Unit =
    writer
      .format("delta")
      .option("replaceWhere", replace)
      .mode("overwrite")
      .save(destination)
}

case class Spark3Writer(
    dataSet: Dataset[_],
    destination: String,
    partitions: Seq[String] = Nil,
    options: Map[String, String] = Map.empty
) extends TableWriter {
  import org.apache.spark.sql.functions.col
  private val writer = dataSet.writeTo(destination).options(options)
  override def overWrite(): Unit =
    if (partitions.nonEmpty)
      // partitionedBy takes one column plus varargs, so the list is split into head and tail.
      writer.partitionedBy(col(partitions.head), partitions.tail.map(colName => col(colName)): _*).createOrReplace()
    else writer.createOrReplace()

  override def overWritePartition(): Unit =
    if (partitions.nonEmpty) writer.overwritePartitions()
    else throw new IllegalArgumentException(" writeCondition can not be \"partition\" when no partition provided")

  override def append(): Unit = writer.append()
}
