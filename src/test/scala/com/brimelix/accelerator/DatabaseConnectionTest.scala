/*
 * Tests DatabaseConnection against a PostgreSQL server whose host, port, database, user and
 * password come from PG environment variables, with local defaults. Each test rebuilds table
 * people through execute before using it. The tests then check appending and overwriting writes,
 * whole, predicate, custom-schema and column-split reads, driver loading and extra connection
 * properties.
 */
package com.brimelix.accelerator

import com.brimelix.accelerator.database._
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.types.StringType
import org.junit.Assert._
import org.junit.Test

class DatabaseConnectionTest {
  import TestSpark.spark
  import TestSpark.spark.implicits._

  /**
   * A set environment variable wins, so CI can point at another server without code changes.
   */
  private def setting(name: String, default: String) = sys.env.getOrElse(name, default)
  private val url = s"jdbc:postgresql://${setting("PGHOST", "localhost")}:${setting("PGPORT", "5432")}/" +
    setting("PGDATABASE", "accelerator")

  private def connection(extraProperties: Map[String, String] = Map()) =
    new DatabaseConnection(url, setting("PGUSER", "accelerator"), setting("PGPASSWORD", "accelerator"),
      "org.postgresql.Driver", spark, extraProperties)

  /** Creates table people with ids 1 to 4 through execute. */
  private def people(): DatabaseConnection = {
    val db = connection()
    // Dropping first lets every rerun start from exactly four rows.
    db.execute("DROP TABLE IF EXISTS people")
    db.execute("CREATE TABLE people (id INT, name TEXT)")
    // generate_series(1, 4) yields ids 1 to 4, named p1 to p4.
    db.execute("INSERT INTO people SELECT g, 'p' || g FROM generate_series(1, 4) AS g")
    db
  }

  /**
   * Sorted because rows read over several partitions carry no order.
   */
  private def ids(rows: org.apache.spark.sql.DataFrame) = rows.select("id").as[Int].collect().sorted.toSeq

  @Test def executeAndWrite(): Unit = {
    val db = people()
    db.write(Seq((5, "p5")).toDF("id", "name"), "people", SaveMode.Append, Map("batchsize" -> "1"))
    assertEquals(1 to 5, ids(db.read("people")))
    // The batchsize given to one write must not leak into the connection's shared properties.
    assertNull(db.properties.getProperty("batchsize"))
    // Overwrite replaces all rows, so only id 6 remains.
    db.write(Seq((6, "p6")).toDF("id", "name"), "people", SaveMode.Overwrite)
    assertEquals(Seq(6), ids(db.read("people")))
  }

  @Test def reads(): Unit = {
    val db = people()
    assertEquals(1 to 4, ids(db.read("people")))
    // One partition per predicate; the two conditions split ids 1 to 4 without overlap.
    val byPredicates = db.read("people", Seq("id <= 1", "id > 1"))
    assertEquals((2, 1 to 4), (byPredicates.rdd.getNumPartitions, ids(byPredicates)))
    val customSchema = db.read("people", Map("customSchema" -> "id STRING, name STRING"))
    assertEquals(StringType, customSchema.schema("id").dataType)
    // Splits on id into two partitions between bounds 1 and 5, yet all four rows still come back.
    val byColumn = db.read("people", "id", "1", "5", 2)
    assertEquals((2, 1 to 4), (byColumn.rdd.getNumPartitions, ids(byColumn)))
  }

  @Test def driversAndProperties(): Unit = {
    assertThrows(classOf[ClassNotFoundException], () => DBDriver("no.such.Driver"))
    // The vendor subclasses load their drivers, though their servers are not here.
    new OracleConnection("jdbc:oracle:thin:@//localhost/none", "none", "none", spark)
    new MSSQLConnection("jdbc:sqlserver://localhost", "none", "none", spark)
    // Extra properties passed at construction end up in properties.
    assertEquals("10", connection(Map("fetchsize" -> "10")).properties.getProperty("fetchsize"))
  }
}
