package com.brimelix.utils

import org.apache.spark.sql.functions.col

/**
 * Rows of table T whose column lies between from and to, both included.
 */
case class DataRange[T](column: String, from: Any, to: Any) {

  /** The condition as Spark SQL, with the values rendered as literals by Spark. */
  def queryString: String = col(column).between(from, to).expr.sql
}
