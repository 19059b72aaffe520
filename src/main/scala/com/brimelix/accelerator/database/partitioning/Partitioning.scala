/*
 * Supplies the partition column names for a table type.
 */
package com.brimelix.accelerator.database.partitioning

import com.brimelix.accelerator.database.Table

trait Partitioning[T <: Table[T]] {

  def partitions: Seq[String]
}
