package org.fc.brewchain.peer.mysql.commons

import scala.reflect.ClassTag

/**
 * A table's DAO: the record class, the table and its key column.
 */
abstract class SimpleDAO[T] {
  val ttag: ClassTag[T]
  val tablename: String
  val keyname: String
}
