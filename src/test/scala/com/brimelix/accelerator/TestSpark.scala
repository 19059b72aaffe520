/*
 * Builds one lazily created local session with two threads, no UI and two shuffle partitions.
 * Catalog tables go under warehouse and Iceberg tables under lake, both relative to the working
 * directory.
 */
package com.brimelix.accelerator

import java.io.File

import org.apache.spark.sql.SparkSession

/** The local SparkSession that every test shares: Iceberg catalog "lake" by default, Delta as spark_catalog. */
object TestSpark {

  /**
   * Lazy, so the session starts on first use; getOrCreate reuses a session already running in the
   * JVM.
   */
  lazy val spark: SparkSession = SparkSession
    .builder()
    .master("local[2]")
    .config("spark.driver.host", "localhost")
    .config("spark.driver.bindAddress", "127.0.0.1")
    .config("spark.ui.enabled", "false")
    .config("spark.log.level", "WARN")
    .config("spark.sql.shuffle.partitions", "2")
    .config("spark.sql.warehouse.dir", new File("warehouse").getAbsolutePath)
    .config(
      "spark.sql.extensions",
      "org.apache.iceberg.spark.extensions.IcebergSparkSessionExtensions,io.delta.sql.DeltaSparkSessionExtension"
    )
    .config("spark.sql.catalog.spark_catalog", "org.apache.spark.sql.delta.catalog.DeltaCatalog")
    .config("spark.sql.catalog.lake", "org.apache.iceberg.spark.SparkCatalog")
    .config("spark.sql.catalog.lake.type", "hadoop")
    .config("spark.sql.catalog.lake.warehouse", new File("lake").getAbsolutePath)
    .config("spark.sql.defaultCatalog", "lake")
    .getOrCreate()
}
