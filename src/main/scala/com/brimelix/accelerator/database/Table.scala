/*
 * Empty marker trait; table types bound themselves as T <: Table[T].
 */
package com.brimelix.accelerator.database

trait Table[T]
