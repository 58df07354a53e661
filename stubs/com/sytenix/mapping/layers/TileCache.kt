/*
 * Stand-in for the mapping SDK's tile cache reader. The SDK's native package reader is absent, so
 * load always fails and no tile data is ever read.
 */
package com.sytenix.mapping.layers

import com.sytenix.arcgisservices.TileKey

public class TileCache(public val path: String) {
    public var tileInfo: TileInfo? = null
        private set

    public suspend fun load(): Result<Unit> = Result.failure(UnsupportedOperationException("tile-package-reader-unavailable"))

    public fun getTileData(key: TileKey): ByteArray? = null
}

public class TileInfo(
    public val spatialReference: SpatialReference, public val tileWidth: Int, public val tileHeight: Int,
    public val origin: Point, public val levelsOfDetail: List<LevelOfDetail>
)

public class SpatialReference(public val wkid: Int)

public class Point(public val x: Double, public val y: Double)

public class LevelOfDetail(public val level: Int, public val resolution: Double)
