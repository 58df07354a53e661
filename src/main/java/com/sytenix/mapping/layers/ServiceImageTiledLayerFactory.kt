/*
 * Turns a core service image-tiled layer into its public wrapper by switching on its layer type
 * and passing it, cast, to the matching subclass factory.
 */
package com.sytenix.mapping.layers

import com.sytenix.internal.jni.CoreBingMapsLayer
import com.sytenix.internal.jni.CoreLayerType
import com.sytenix.internal.jni.CoreOpenStreetMapLayer
import com.sytenix.internal.jni.CoreServiceImageTiledLayer
import com.sytenix.internal.jni.CoreWebTiledLayer
import com.sytenix.internal.wrapping.ArcGISFactory

/**
 * Factory for creating objects derived from [ServiceImageTiledLayer].
 */
internal open class ServiceImageTiledLayerFactory : ArcGISFactory<CoreServiceImageTiledLayer, ServiceImageTiledLayer>() {

  /**
   * Converts a core ServiceImageTiledLayer to an ServiceImageTiledLayer object.
   */
  override fun convertToPublic(coreObject: CoreServiceImageTiledLayer?): ServiceImageTiledLayer? =
    when (coreObject?.objectType) {
      // A null core object yields null through the safe call.
      null -> null
      // A null from the subclass factory throws because of !!, and a mismatched type throws on the
      // cast.
      CoreLayerType.BINGMAPSLAYER -> BingMapsLayer.Factory.convertToPublic(
        coreObject as CoreBingMapsLayer
      )!!
      CoreLayerType.OPENSTREETMAPLAYER -> OpenStreetMapLayer.Factory.convertToPublic(
        coreObject as CoreOpenStreetMapLayer
      )!!
      // SERVICEIMAGETILEDLAYER itself has no branch here, so it falls to else and returns null
      // along with every other type.
      CoreLayerType.WEBTILEDLAYER -> WebTiledLayer.Factory.convertToPublic(
        coreObject as CoreWebTiledLayer
      )!!
      else -> null
    }
}
