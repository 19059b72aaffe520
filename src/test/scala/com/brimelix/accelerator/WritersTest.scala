/*
 * Tests Spark3Writer, Spark2Writer and the embrace, embraceFrom, writeTable, insertInto and
 * insertDistinctInto extensions against tables in the shared session. Data has columns id and part
 * and is read back ordered by id, so results compare as row sequences. Partition modes are checked
 * to replace only the partitions present in the new data. Path-based Delta data lives in
 * directories under the working directory.
 */
package com.brimelix.accelerator

import java.io.File

import com.brimelix.accelerator.utils.{Spark2Writer, Spark3Writer, WideTable}
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class WritersTest extends WideTable {
  import TestSpark.spark
  import TestSpark.spark.implicits._

  private val wide = "default.wide"

  /**
   * With no rows this gives an empty frame of the same two columns, used for the error cases.
   */
  private def data(rows: (Int, String)*) = rows.toDF("id", "part")

  private def rows(table: String) = spark.table(table).orderBy("id").collect().toSeq

  private def deltaRows(path: String) = spark.read.format("delta").load(path).orderBy("id").collect().toSeq

  /** Table wide: nullable id, part and score, partitioned by part, holding (1, a, 1.0). */
  private def createWide(): Unit =
    // Options make id and score nullable, so rows that lack them can be stored with nulls.
    Seq((Option(1), "a", Option(1.0))).toDF("id", "part", "score").writeTable(wide, "overwrite", Seq("part"))

  @Test def spark3Writer(): Unit = {
    val table = "default.spark3_writer"
    Spark3Writer(data((1, "a"), (2, "b")), table, Seq("part")).overWrite()
    Spark3Writer(data((3, "a")), table, Seq("part")).append()
    assertEquals(Seq(Row(1, "a"), Row(2, "b"), Row(3, "a")), rows(table))
    // Only partition a is replaced: ids 1 and 3 go, 2 in partition b stays and 4 arrives.
    Spark3Writer(data((4, "a")), table, Seq("part")).overWritePartition()
    assertEquals(Seq(Row(2, "b"), Row(4, "a")), rows(table))
    // Overwriting partitions needs partition columns; with none the call throws.
    assertThrows(classOf[IllegalArgumentException], () => Spark3Writer(data(), table).overWritePartition())
  }

  @Test def spark2Writer(): Unit = {
    val table = "default.spark2_writer"
    Spark2Writer(data((1, "a")), table).overWrite()
    Spark2Writer(data((2, "b")), table).append()
    assertEquals(Seq(Row(1, "a"), Row(2, "b")), rows(table))
    // The test expects only the new row (3, c) to remain.
    Spark2Writer(data((3, "c")), table, Seq("part")).overWritePartition()
    assertEquals(Seq(Row(3, "c")), rows(table))
    assertThrows(classOf[IllegalArgumentException], () => Spark2Writer(data(), table).overWritePartition())

    val path = new File("replace_where").getAbsolutePath
    data((1, "a"), (2, "b")).write.format("delta").mode("overwrite").save(path)
    // Only rows matching the condition are replaced: (1, a) goes, (2, b) stays.
    Spark2Writer(data((3, "a")), path).replaceWhere("part = 'a'")
    assertEquals(Seq(Row(2, "b"), Row(3, "a")), deltaRows(path))
  }

  @Test def embraceFitsDataToTable(): Unit = {
    createWide()
    val input = Seq(("2", 7L)).toDF("id", "extra")
    for (fitted <- Seq(input.embrace(wide), input.embraceFrom(wide))) {
      assertEquals(Seq("id", "part", "score"), fitted.columns.toSeq)
      // String "2" becomes id 2, part and score become null and extra is dropped.
      assertEquals(Seq(Row(2, null, null)), fitted.collect().toSeq)
    }
    // A table that does not exist leaves the input unchanged.
    assertEquals(Seq("id", "extra"), input.embraceFrom("default.no_such_table").columns.toSeq)
  }

  @Test def writeTableModes(): Unit = {
    val table = "default.write_table"
    // Dropping first makes the default mode create the table afresh.
    spark.sql(s"DROP TABLE IF EXISTS $table")
    data((1, "a"), (2, "b")).writeTable(table, partitions = Seq("part"))
    data((3, "a")).writeTable(table, "append")
    // Mode partition replaces partition a, removing ids 1 and 3 and adding 4.
    data((4, "a")).writeTable(table, "partition", Seq("part"))
    assertEquals(Seq(Row(2, "b"), Row(4, "a")), rows(table))
    data((5, "c")).writeTable(table, "overwrite")
    assertEquals(Seq(Row(5, "c")), rows(table))
    // Any other mode is a replaceWhere condition on the Delta data at the table's name, as a path.
    data((1, "A"), (2, "B")).write.format("delta").mode("overwrite").save(table)
    data((3, "A")).writeTable(table, "part = 'A'")
    assertEquals(Seq(Row(2, "B"), Row(3, "A")), deltaRows(table))
    // A replaceWhere given as an option is rejected.
    assertThrows(classOf[IllegalArgumentException],
      () => data().writeTable(table, options = Map("replaceWhere" -> "true")))
  }

  @Test def insertIntoAlignsDataToTable(): Unit = {
    createWide()
    // Aligned by name: string id is cast, extra is dropped and score is null.
    Seq(("2", "b", 9L)).toDF("id", "part", "extra").insertInto(wide)
    // The duplicate row is written once. Overwriting partition a also removes the existing row (1,
    // a, 1.0).
    Seq((3, "a"), (3, "a")).toDF("id", "part").insertDistinctInto(wide, "partition", Seq("part"))
    assertEquals(Seq(Row(2, "b", null), Row(3, "a", null)), rows(wide))
    // Both inserts reject mode overwrite.
    assertThrows(classOf[IllegalArgumentException], () => data().insertInto(wide, "overwrite"))
    assertThrows(classOf[IllegalArgumentException], () => data().insertDistinctInto(wide, "overwrite"))
  }
}
