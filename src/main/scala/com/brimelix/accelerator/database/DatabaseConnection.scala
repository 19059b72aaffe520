/*
 * Wraps JDBC access to one URL. One Properties set of credentials, driver and fetch size feeds
 * Spark reads and writes, while a lazily opened Connection runs raw SQL statements. A driver
 * object loads its class when created, so a missing driver fails early. The Oracle and SQL Server
 * subclasses only fix the driver.
 */
package com.brimelix.accelerator.database

import java.sql.{Connection, DriverManager}
import java.util.Properties

import org.apache.spark.sql.{DataFrame, Dataset, Row, SaveMode, SparkSession}
import resource._

import scala.collection.JavaConverters._

case class DBDriver(driverName: String) {
  // fail early if the driver class is not on the classpath
  Class.forName(driverName)
}

object DBDriver {
  /**
   * Lets a class-name string stand in for a DBDriver, loading that class at conversion.
   */
  implicit def string2driver(s: String): DBDriver = DBDriver(s)
}

object Oracle extends DBDriver("oracle.jdbc.driver.OracleDriver")
object MSSQL extends DBDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver")

class DatabaseConnection(url: String,  username: String, password: String, driver: DBDriver, spark:SparkSession, extraProperties: Map[String, String] = Map()) {
  val properties: Properties = {
    val initialInfo = Map(
      "url" -> url,
      "user" -> username,
      "password" -> password,
      "driver" -> driver.driverName,
      "fetchsize" -> "10000")

    val p = new Properties()
    initialInfo.foreach{ case (k, v) => p.put(k, v) }
    // Added after the defaults, so an extra key such as fetchsize replaces the value of 10000.
    extraProperties.foreach{ case (k, v) => p.put(k, v) }

    p
  }

  /**
   * Opened on the first execute call and reused by each later one.
   */
  lazy val jdbcCon: Connection = DriverManager.getConnection(url, properties)



  /**
   * Each predicate becomes the WHERE clause of one partition, so two predicates give a
   * two-partition DataFrame.
   */
  def read(table: String, predicates: Seq[String]): DataFrame = {
    spark.read.jdbc(url, table, predicates.toArray, properties)
  }

  def read(table: String, options:Map[String, String] = Map[String, String]()): DataFrame = {
    // Merges into a fresh Properties so the shared one stays unchanged; option keys win.
    val allProps = if(options.isEmpty) properties
    else {
      val p = new Properties()
      (properties.asScala ++ options).foreach(tup => p.setProperty(tup._1, tup._2))
      p
    }

    spark.read.jdbc(url, table, allProps)
  }

  def read(dbtable: String, partitionColumn:String, lowerBound:String, upperBound:String, numPartitions:Int):Dataset[Row] = {
    spark.read.format("jdbc")
      .options(properties.asScala)
      .option("url", url)
      .option("dbtable", dbtable)
      .option("partitionColumn", partitionColumn)
      .option("lowerBound", lowerBound)
      .option("upperBound", upperBound)
      .option("numPartitions", numPartitions.toString)
      .load()
  }


  def execute(operation: String): Unit = {
    // managed closes the statement after the operation runs, even if it throws.
    managed(jdbcCon.createStatement()) foreach { statement =>
      statement.execute(operation)
    }
  }

  def write(ds: Dataset[_], table: String, mode: SaveMode, additionalSettings: Map[String, String] = Map()): Unit = {
    // Cloned so per-write settings don't leak into later reads or writes.
    val p = properties.clone().asInstanceOf[Properties]
    additionalSettings.foreach{case (k, v) => p.put(k, v)}
    ds.write.mode(mode).jdbc(url, table, p)

  }
}

class OracleConnection(url: String,  username:String, password:String, spark:SparkSession, extraProperties: Map[String, String] = Map())
  extends DatabaseConnection(url, username, password, Oracle, spark, extraProperties)
class MSSQLConnection(url: String,  username:String, password:String, spark:SparkSession, extraProperties: Map[String, String] = Map())
  extends DatabaseConnection(url, username, password, MSSQL, spark, extraProperties)
