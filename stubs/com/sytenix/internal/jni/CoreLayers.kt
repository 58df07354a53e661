/*
 * Stand-in for the mapping SDK's native layer core: each core layer only holds its type tag, so a
 * factory can pick the public wrapper for it. Nothing is drawn or loaded.
 */
package com.sytenix.internal.jni

public enum class CoreLayerType {
    ANNOTATIONLAYER, ARCGISMAPIMAGELAYER, ARCGISSCENELAYER, ARCGISTILEDLAYER, ARCGISVECTORTILEDLAYER,
    BINGMAPSLAYER, DIMENSIONLAYER, DYNAMICENTITYLAYER, ENCLAYER, FEATURECOLLECTIONLAYER, FEATURELAYER,
    GROUPLAYER, IMAGETILEDLAYER, INTEGRATEDMESHLAYER, KMLLAYER, MOBILEBASEMAPLAYER, OGC3DTILESLAYER,
    OPENSTREETMAPLAYER, POINTCLOUDLAYER, RASTERLAYER, SERVICEIMAGETILEDLAYER, SUBTYPEFEATURELAYER,
    UNKNOWNLAYER, UNSUPPORTEDLAYER, WEBTILEDLAYER, WMSLAYER, WMTSLAYER
}

public open class CoreLayer(public val objectType: CoreLayerType)
public class CoreAnnotationLayer : CoreLayer(CoreLayerType.ANNOTATIONLAYER)
public class CoreArcGISMapImageLayer : CoreLayer(CoreLayerType.ARCGISMAPIMAGELAYER)
public class CoreArcGISSceneLayer : CoreLayer(CoreLayerType.ARCGISSCENELAYER)
public class CoreArcGISVectorTiledLayer : CoreLayer(CoreLayerType.ARCGISVECTORTILEDLAYER)
public class CoreDimensionLayer : CoreLayer(CoreLayerType.DIMENSIONLAYER)
public class CoreDynamicEntityLayer : CoreLayer(CoreLayerType.DYNAMICENTITYLAYER)
public class CoreENCLayer : CoreLayer(CoreLayerType.ENCLAYER)
public class CoreFeatureCollectionLayer : CoreLayer(CoreLayerType.FEATURECOLLECTIONLAYER)
public class CoreFeatureLayer : CoreLayer(CoreLayerType.FEATURELAYER)
public class CoreGroupLayer : CoreLayer(CoreLayerType.GROUPLAYER)
public class CoreIntegratedMeshLayer : CoreLayer(CoreLayerType.INTEGRATEDMESHLAYER)
public class CoreKMLLayer : CoreLayer(CoreLayerType.KMLLAYER)
public class CoreMobileBasemapLayer : CoreLayer(CoreLayerType.MOBILEBASEMAPLAYER)
public class CoreOGC3DTilesLayer : CoreLayer(CoreLayerType.OGC3DTILESLAYER)
public class CorePointCloudLayer : CoreLayer(CoreLayerType.POINTCLOUDLAYER)
public class CoreRasterLayer : CoreLayer(CoreLayerType.RASTERLAYER)
public class CoreSubtypeFeatureLayer : CoreLayer(CoreLayerType.SUBTYPEFEATURELAYER)
public class CoreUnknownLayer : CoreLayer(CoreLayerType.UNKNOWNLAYER)
public class CoreUnsupportedLayer : CoreLayer(CoreLayerType.UNSUPPORTEDLAYER)
public class CoreWMSLayer : CoreLayer(CoreLayerType.WMSLAYER)
public open class CoreImageTiledLayer(type: CoreLayerType = CoreLayerType.IMAGETILEDLAYER) : CoreLayer(type)
public class CoreArcGISTiledLayer : CoreImageTiledLayer(CoreLayerType.ARCGISTILEDLAYER)
public class CoreWMTSLayer : CoreImageTiledLayer(CoreLayerType.WMTSLAYER)
public open class CoreServiceImageTiledLayer(type: CoreLayerType = CoreLayerType.SERVICEIMAGETILEDLAYER) : CoreImageTiledLayer(type)
public class CoreBingMapsLayer : CoreServiceImageTiledLayer(CoreLayerType.BINGMAPSLAYER)
public class CoreOpenStreetMapLayer : CoreServiceImageTiledLayer(CoreLayerType.OPENSTREETMAPLAYER)
public class CoreWebTiledLayer : CoreServiceImageTiledLayer(CoreLayerType.WEBTILEDLAYER)
