/*
 * Turns a core image-tiled layer into its public wrapper by switching on the core object's layer
 * type and passing it, cast to the matching core subclass, to that subclass's factory.
 */
package com.sytenix.mapping.layers

import com.sytenix.internal.jni.CoreArcGISTiledLayer
import com.sytenix.internal.jni.CoreBingMapsLayer
import com.sytenix.internal.jni.CoreImageTiledLayer
import com.sytenix.internal.jni.CoreLayerType
import com.sytenix.internal.jni.CoreOpenStreetMapLayer
import com.sytenix.internal.jni.CoreServiceImageTiledLayer
import com.sytenix.internal.jni.CoreWMTSLayer
import com.sytenix.internal.jni.CoreWebTiledLayer
import com.sytenix.internal.wrapping.ArcGISFactory

/**
 * Factory for creating objects derived from [ImageTiledLayer].
 */
internal open class ImageTiledLayerFactory : ArcGISFactory<CoreImageTiledLayer, ImageTiledLayer>() {

  /**
   * Converts a core ImageTiledLayer to an ImageTiledLayer object.
   */
  override fun convertToPublic(coreObject: CoreImageTiledLayer?): ImageTiledLayer? =
    when (coreObject?.objectType) {
      // A null core object makes the safe call yield null, so null input gives null output.
      null -> null
      // The cast relies on objectType matching the core object's class, or it throws
      // ClassCastException; !! turns a null from the subclass factory into a NullPointerException.
      CoreLayerType.ARCGISTILEDLAYER -> ArcGISTiledLayer.Factory.convertToPublic(
        coreObject as CoreArcGISTiledLayer
      )!!
      CoreLayerType.BINGMAPSLAYER -> BingMapsLayer.Factory.convertToPublic(
        coreObject as CoreBingMapsLayer
      )!!
      CoreLayerType.OPENSTREETMAPLAYER -> OpenStreetMapLayer.Factory.convertToPublic(
        coreObject as CoreOpenStreetMapLayer
      )!!
      CoreLayerType.SERVICEIMAGETILEDLAYER -> ServiceImageTiledLayer.Factory.convertToPublic(
        coreObject as CoreServiceImageTiledLayer
      )!!
      CoreLayerType.WEBTILEDLAYER -> WebTiledLayer.Factory.convertToPublic(
        coreObject as CoreWebTiledLayer
      )!!
      CoreLayerType.WMTSLAYER -> WmtsLayer.Factory.convertToPublic(
        coreObject as CoreWMTSLayer
      )!!
      // This branch passes the object uncast and without !!, so a null from
      // CustomTiledLayer.Factory reaches the caller.
      CoreLayerType.IMAGETILEDLAYER -> CustomTiledLayer.Factory.convertToPublic(
        coreObject
      )
      else -> null
    }
}
