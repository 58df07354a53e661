/*
 * Stand-in for the mapping SDK's public fence-parameter wrappers: each wraps the core object it was
 * made from.
 */
package com.sytenix.geotriggers

import com.sytenix.internal.jni.CoreFeatureFenceParameters
import com.sytenix.internal.jni.CoreFenceParameters
import com.sytenix.internal.jni.CoreGraphicFenceParameters
import com.sytenix.internal.jni.CoreGraphicsOverlayFenceParameters
import com.sytenix.internal.wrapping.WrappingFactory

public abstract class FenceParameters internal constructor(internal val coreFenceParameters: CoreFenceParameters)

public class FeatureFenceParameters internal constructor(core: CoreFeatureFenceParameters) : FenceParameters(core) {
    internal object Factory : WrappingFactory<CoreFeatureFenceParameters, FeatureFenceParameters>(::FeatureFenceParameters)
}

public class GraphicsOverlayFenceParameters internal constructor(core: CoreGraphicsOverlayFenceParameters) : FenceParameters(core) {
    internal object Factory : WrappingFactory<CoreGraphicsOverlayFenceParameters, GraphicsOverlayFenceParameters>(::GraphicsOverlayFenceParameters)
}

public class GraphicFenceParameters internal constructor(core: CoreGraphicFenceParameters) : FenceParameters(core) {
    internal object Factory : WrappingFactory<CoreGraphicFenceParameters, GraphicFenceParameters>(::GraphicFenceParameters)
}
