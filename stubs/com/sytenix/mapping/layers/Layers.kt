/*
 * Stand-in for the mapping SDK's public layer wrappers: each wraps the core layer it was made from
 * and hands it back; each Factory makes the wrapper from its core type.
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
import com.sytenix.internal.wrapping.WrappingFactory

public abstract class Layer internal constructor(internal val coreLayer: CoreLayer)

public abstract class ImageTiledLayer internal constructor(coreLayer: CoreImageTiledLayer) : Layer(coreLayer) {
    internal object Factory : ImageTiledLayerFactory()
}

public abstract class ServiceImageTiledLayer internal constructor(coreLayer: CoreServiceImageTiledLayer) : ImageTiledLayer(coreLayer) {
    internal object Factory : ServiceImageTiledLayerFactory()
}

public class AnnotationLayer internal constructor(core: CoreAnnotationLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreAnnotationLayer, AnnotationLayer>(::AnnotationLayer)
}

public class ArcGISMapImageLayer internal constructor(core: CoreArcGISMapImageLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreArcGISMapImageLayer, ArcGISMapImageLayer>(::ArcGISMapImageLayer)
}

public class ArcGISSceneLayer internal constructor(core: CoreArcGISSceneLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreArcGISSceneLayer, ArcGISSceneLayer>(::ArcGISSceneLayer)
}

public class ArcGISVectorTiledLayer internal constructor(core: CoreArcGISVectorTiledLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreArcGISVectorTiledLayer, ArcGISVectorTiledLayer>(::ArcGISVectorTiledLayer)
}

public class DimensionLayer internal constructor(core: CoreDimensionLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreDimensionLayer, DimensionLayer>(::DimensionLayer)
}

public class DynamicEntityLayer internal constructor(core: CoreDynamicEntityLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreDynamicEntityLayer, DynamicEntityLayer>(::DynamicEntityLayer)
}

public class EncLayer internal constructor(core: CoreENCLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreENCLayer, EncLayer>(::EncLayer)
}

public class FeatureCollectionLayer internal constructor(core: CoreFeatureCollectionLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreFeatureCollectionLayer, FeatureCollectionLayer>(::FeatureCollectionLayer)
}

public class FeatureLayer internal constructor(core: CoreFeatureLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreFeatureLayer, FeatureLayer>(::FeatureLayer)
}

public class GroupLayer internal constructor(core: CoreGroupLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreGroupLayer, GroupLayer>(::GroupLayer)
}

public class IntegratedMeshLayer internal constructor(core: CoreIntegratedMeshLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreIntegratedMeshLayer, IntegratedMeshLayer>(::IntegratedMeshLayer)
}

public class KmlLayer internal constructor(core: CoreKMLLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreKMLLayer, KmlLayer>(::KmlLayer)
}

public class MobileBasemapLayer internal constructor(core: CoreMobileBasemapLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreMobileBasemapLayer, MobileBasemapLayer>(::MobileBasemapLayer)
}

public class Ogc3DTilesLayer internal constructor(core: CoreOGC3DTilesLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreOGC3DTilesLayer, Ogc3DTilesLayer>(::Ogc3DTilesLayer)
}

public class PointCloudLayer internal constructor(core: CorePointCloudLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CorePointCloudLayer, PointCloudLayer>(::PointCloudLayer)
}

public class RasterLayer internal constructor(core: CoreRasterLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreRasterLayer, RasterLayer>(::RasterLayer)
}

public class SubtypeFeatureLayer internal constructor(core: CoreSubtypeFeatureLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreSubtypeFeatureLayer, SubtypeFeatureLayer>(::SubtypeFeatureLayer)
}

public class UnknownLayer internal constructor(core: CoreUnknownLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreUnknownLayer, UnknownLayer>(::UnknownLayer)
}

public class UnsupportedLayer internal constructor(core: CoreUnsupportedLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreUnsupportedLayer, UnsupportedLayer>(::UnsupportedLayer)
}

public class WmsLayer internal constructor(core: CoreWMSLayer) : Layer(core) {
    internal object Factory : WrappingFactory<CoreWMSLayer, WmsLayer>(::WmsLayer)
}

public class ArcGISTiledLayer internal constructor(core: CoreArcGISTiledLayer) : ImageTiledLayer(core) {
    internal object Factory : WrappingFactory<CoreArcGISTiledLayer, ArcGISTiledLayer>(::ArcGISTiledLayer)
}

public class WmtsLayer internal constructor(core: CoreWMTSLayer) : ImageTiledLayer(core) {
    internal object Factory : WrappingFactory<CoreWMTSLayer, WmtsLayer>(::WmtsLayer)
}

public class CustomTiledLayer internal constructor(core: CoreImageTiledLayer) : ImageTiledLayer(core) {
    internal object Factory : WrappingFactory<CoreImageTiledLayer, CustomTiledLayer>(::CustomTiledLayer)
}

public class BingMapsLayer internal constructor(core: CoreBingMapsLayer) : ServiceImageTiledLayer(core) {
    internal object Factory : WrappingFactory<CoreBingMapsLayer, BingMapsLayer>(::BingMapsLayer)
}

public class OpenStreetMapLayer internal constructor(core: CoreOpenStreetMapLayer) : ServiceImageTiledLayer(core) {
    internal object Factory : WrappingFactory<CoreOpenStreetMapLayer, OpenStreetMapLayer>(::OpenStreetMapLayer)
}

public class WebTiledLayer internal constructor(core: CoreWebTiledLayer) : ServiceImageTiledLayer(core) {
    internal object Factory : WrappingFactory<CoreWebTiledLayer, WebTiledLayer>(::WebTiledLayer)
}
