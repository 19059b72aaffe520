/*
 * Marks a table as unpartitioned, with an empty column list and an implicit instance.
 */
package com.brimelix.accelerator.database.partitioning

import com.brimelix.accelerator.database.Table

object NoPartitioning {

  implicit def part[T <: Table[T] with NoPartitioning[T]]: Partitioning[T] = new NoPartitioning[T] {}
}

trait NoPartitioning[T <: Table[T]] extends Partitioning[T] {

  val partitions: Seq[String] = Nil
}
