/* Stand-in for the mapping SDK's tile key: level, column and row of one cache tile. */
package com.sytenix.arcgisservices

public data class TileKey(val level: Int, val column: Int, val row: Int)
