/*
 * Tests the JarvisUtils extensions on datasets and the session. It checks embrace fitting data to
 * a case class, and writer and loadTable following the implicit TableSpec. It also covers
 * readTable and readData with optional DataRange filters, the table name derived from a type, and
 * line-ending normalisation. Writes go through the shared TestSpark session with createOrReplace,
 * so reruns replace earlier contents.
 */
package com.brimelix.accelerator

import com.brimelix.accelerator.JarvisUtils._
import com.brimelix.accelerator.database.{Table, TableReader, TableSpec}
import com.brimelix.accelerator.utils.SparkUtils._
import com.brimelix.utils.DataRange
import org.junit.Assert._
import org.junit.Test

case class Person(id: Long, name: String) extends Table[Person]
/**
 * Upper-case ID still matches Contact's id, since names match case-insensitively by default.
 */
case class RawPerson(ID: Long, name: String)
case class Contact(id: Long, name: String, email: String)
case class Aged(id: Long, age: Int)
trait MyTable2Data

class JarvisUtilsTest {
  import TestSpark.spark
  import TestSpark.spark.implicits._

  private val people = Seq(Person(1, "ann"), Person(2, "bob"), Person(3, "cy"))

  @Test def embraceFitsDatasetToCaseClass(): Unit = {
    val raw = Seq(RawPerson(1, "ann")).toDS()
    // The column email that the data lacks comes back as null.
    assertEquals(Seq(Contact(1, "ann", null)), raw.embrace[Contact].collect().toSeq)
    // Aged needs an Int age that the data lacks, and the test expects an error naming it.
    val e = assertThrows(classOf[RuntimeException], () => raw.embrace[Aged])
    assertTrue(e.getMessage.contains("'age'"))
  }

  @Test def writerAndLoadTableUseTheSpec(): Unit = {
    people.toDS().writer.createOrReplace()
    assertEquals(people, spark.loadTable[Person]().collect().sortBy(_.id).toSeq)
    // Both bounds are included, so 2 to 3 yields people.tail.
    assertEquals(people.tail, spark.loadTable[Person](DataRange("id", 2, 3)).collect().sortBy(_.id).toSeq)

    {
      // This inner-block spec overrides the default table name for both writer and loadTable, only
      // inside the block.
      implicit val spec: TableSpec[Person] = new TableSpec[Person] { override def tableName = "people_custom" }
      people.take(1).toDS().writer.createOrReplace()
      assertEquals(people.take(1), spark.loadTable[Person]().collect().toSeq)
    }
  }

  @Test def readTableAndReadData(): Unit = {
    people.toDS().writer.createOrReplace()
    implicit val reader: TableReader[Person] = new TableReader[Person]
    assertEquals(3, spark.readTable[Person]("default").count())
    assertEquals(3, spark.readTable[Person]().count())
    // A range from bob to bob selects only bob, people(1).
    assertEquals(Seq(people(1)), spark.readTable[Person]("default", DataRange("name", "bob", "bob")).collect().toSeq)
    assertEquals(2, spark.readData("default.person", DataRange("id", 1, 2)).count())
    // A null table name is rejected.
    assertThrows(classOf[IllegalArgumentException], () => spark.readData(null))
  }

  @Test def defaultTableNameSplitsWordsAndDigits(): Unit =
    // Camel-case words and digit runs become lower-case parts joined by underscores.
    assertEquals("my_table_2_data", TableSpec.defaultTableName[MyTable2Data])

  @Test def formatLineEndingsUsesSystemSeparator(): Unit =
    // \r\n counts as one line break, as do a lone \r and a lone \n.
    assertEquals(Seq("a", "b", "c", "d").mkString(System.lineSeparator), "a\r\nb\rc\nd".formatLineEndings())
}
