/*
 * Turns any core layer into its public Layer wrapper by switching on the core object's layer type.
 * Each listed type casts the core object to its core subclass and passes it to that subclass's
 * factory. convertToPublic is the only override of ArcGISFactory here, and the class is open, so a
 * subclass may replace it. For example, a core object whose objectType is FEATURELAYER is cast to
 * CoreFeatureLayer, converted by FeatureLayer.Factory, and that non-null wrapper is returned.
 */
package com.sytenix.mapping.layers

import com.sytenix.internal.jni.CoreAnnotationLayer
import com.sytenix.internal.jni.CoreArcGISMapImageLayer
import com.sytenix.internal.jni.CoreArcGISSceneLayer
import com.sytenix.internal.jni.CoreArcGISTiledLayer
import com.sytenix.internal.jni.CoreArcGISVectorTiledLayer
import com.sytenix.internal.jni.CoreBingMapsLayer
import com.sytenix.internal.jni.CoreDimensionLayer
import com.sytenix.internal.jni.CoreDynamicEntityLayer
import com.sytenix.internal.jni.CoreENCLayer
import com.sytenix.internal.jni.CoreFeatureCollectionLayer
import com.sytenix.internal.jni.CoreFeatureLayer
import com.sytenix.internal.jni.CoreGroupLayer
import com.sytenix.internal.jni.CoreImageTiledLayer
import com.sytenix.internal.jni.CoreIntegratedMeshLayer
import com.sytenix.internal.jni.CoreKMLLayer
import com.sytenix.internal.jni.CoreLayer
import com.sytenix.internal.jni.CoreLayerType
import com.sytenix.internal.jni.CoreMobileBasemapLayer
import com.sytenix.internal.jni.CoreOGC3DTilesLayer
import com.sytenix.internal.jni.CoreOpenStreetMapLayer
import com.sytenix.internal.jni.CorePointCloudLayer
import com.sytenix.internal.jni.CoreRasterLayer
import com.sytenix.internal.jni.CoreServiceImageTiledLayer
import com.sytenix.internal.jni.CoreSubtypeFeatureLayer
import com.sytenix.internal.jni.CoreUnknownLayer
import com.sytenix.internal.jni.CoreUnsupportedLayer
import com.sytenix.internal.jni.CoreWMSLayer
import com.sytenix.internal.jni.CoreWMTSLayer
import com.sytenix.internal.jni.CoreWebTiledLayer
import com.sytenix.internal.wrapping.ArcGISFactory

/**
 * Factory for creating objects derived from [Layer].
 */
internal open class LayerFactory : ArcGISFactory<CoreLayer, Layer>() {

  /**
   * Converts a core Layer to a Layer object.
   */
  override fun convertToPublic(coreObject: CoreLayer?): Layer? =
    when (coreObject?.objectType) {
      // The safe call yields null for a null core object, so null input returns null without
      // reaching any factory.
      null -> null
      // Each cast assumes the reported objectType agrees with the object's actual core class; if
      // they disagree, the cast throws ClassCastException before any factory runs.
      CoreLayerType.ANNOTATIONLAYER -> AnnotationLayer.Factory.convertToPublic(
        coreObject as CoreAnnotationLayer
      )!!
      // The !! on each branch means a listed type must convert to a wrapper; a null from the
      // subclass factory throws NullPointerException instead of returning null.
      CoreLayerType.ARCGISMAPIMAGELAYER -> ArcGISMapImageLayer.Factory.convertToPublic(
        coreObject as CoreArcGISMapImageLayer
      )!!
      CoreLayerType.ARCGISSCENELAYER -> ArcGISSceneLayer.Factory.convertToPublic(
        coreObject as CoreArcGISSceneLayer
      )!!
      // Tiled layers are matched on their own type here, so this call goes straight to
      // ArcGISTiledLayer.Factory and does not go through ImageTiledLayer.Factory.
      CoreLayerType.ARCGISTILEDLAYER -> ArcGISTiledLayer.Factory.convertToPublic(
        coreObject as CoreArcGISTiledLayer
      )!!
      CoreLayerType.ARCGISVECTORTILEDLAYER -> ArcGISVectorTiledLayer.Factory.convertToPublic(
        coreObject as CoreArcGISVectorTiledLayer
      )!!
      CoreLayerType.BINGMAPSLAYER -> BingMapsLayer.Factory.convertToPublic(
        coreObject as CoreBingMapsLayer
      )!!
      CoreLayerType.DIMENSIONLAYER -> DimensionLayer.Factory.convertToPublic(
        coreObject as CoreDimensionLayer
      )!!
      CoreLayerType.DYNAMICENTITYLAYER -> DynamicEntityLayer.Factory.convertToPublic(
        coreObject as CoreDynamicEntityLayer
      )!!
      CoreLayerType.ENCLAYER -> EncLayer.Factory.convertToPublic(
        coreObject as CoreENCLayer
      )!!
      CoreLayerType.FEATURECOLLECTIONLAYER -> FeatureCollectionLayer.Factory.convertToPublic(
        coreObject as CoreFeatureCollectionLayer
      )!!
      CoreLayerType.FEATURELAYER -> FeatureLayer.Factory.convertToPublic(
        coreObject as CoreFeatureLayer
      )!!
      // A group layer goes to GroupLayer.Factory like any other listed type; this factory does not
      // look at the layers the group holds.
      CoreLayerType.GROUPLAYER -> GroupLayer.Factory.convertToPublic(
        coreObject as CoreGroupLayer
      )!!
      // Only an object whose type is exactly IMAGETILEDLAYER takes this branch, and here a null
      // from ImageTiledLayer.Factory throws because of !!.
      CoreLayerType.IMAGETILEDLAYER -> ImageTiledLayer.Factory.convertToPublic(
        coreObject as CoreImageTiledLayer
      )!!
      CoreLayerType.INTEGRATEDMESHLAYER -> IntegratedMeshLayer.Factory.convertToPublic(
        coreObject as CoreIntegratedMeshLayer
      )!!
      CoreLayerType.KMLLAYER -> KmlLayer.Factory.convertToPublic(
        coreObject as CoreKMLLayer
      )!!
      CoreLayerType.MOBILEBASEMAPLAYER -> MobileBasemapLayer.Factory.convertToPublic(
        coreObject as CoreMobileBasemapLayer
      )!!
      CoreLayerType.OGC3DTILESLAYER -> Ogc3DTilesLayer.Factory.convertToPublic(
        coreObject as CoreOGC3DTilesLayer
      )!!
      CoreLayerType.OPENSTREETMAPLAYER -> OpenStreetMapLayer.Factory.convertToPublic(
        coreObject as CoreOpenStreetMapLayer
      )!!
      CoreLayerType.POINTCLOUDLAYER -> PointCloudLayer.Factory.convertToPublic(
        coreObject as CorePointCloudLayer
      )!!
      CoreLayerType.RASTERLAYER -> RasterLayer.Factory.convertToPublic(
        coreObject as CoreRasterLayer
      )!!
      // A plain service image-tiled layer goes to ServiceImageTiledLayer.Factory; Bing Maps,
      // OpenStreetMap and web tiled types match their own branches first.
      CoreLayerType.SERVICEIMAGETILEDLAYER -> ServiceImageTiledLayer.Factory.convertToPublic(
        coreObject as CoreServiceImageTiledLayer
      )!!
      CoreLayerType.SUBTYPEFEATURELAYER -> SubtypeFeatureLayer.Factory.convertToPublic(
        coreObject as CoreSubtypeFeatureLayer
      )!!
      // Unknown layers still get a wrapper from UnknownLayer.Factory instead of falling through to
      // null.
      CoreLayerType.UNKNOWNLAYER -> UnknownLayer.Factory.convertToPublic(
        coreObject as CoreUnknownLayer
      )!!
      // Unsupported layers likewise get a wrapper from UnsupportedLayer.Factory, so the caller
      // receives a Layer object for them.
      CoreLayerType.UNSUPPORTEDLAYER -> UnsupportedLayer.Factory.convertToPublic(
        coreObject as CoreUnsupportedLayer
      )!!
      CoreLayerType.WEBTILEDLAYER -> WebTiledLayer.Factory.convertToPublic(
        coreObject as CoreWebTiledLayer
      )!!
      CoreLayerType.WMSLAYER -> WmsLayer.Factory.convertToPublic(
        coreObject as CoreWMSLayer
      )!!
      // Any layer type not listed, including a newly added CoreLayerType value, reaches else and
      // returns null, so a new type needs its own branch here.
      CoreLayerType.WMTSLAYER -> WmtsLayer.Factory.convertToPublic(
        coreObject as CoreWMTSLayer
      )!!
      else -> null
    }
}
