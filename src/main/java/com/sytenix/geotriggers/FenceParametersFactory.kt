/*
 * Turns a native fence-parameters object into its public wrapper. It reads the object's runtime
 * type, casts it to the matching native subclass and hands it to that subclass's own Factory. A
 * null input gives null.
 */
package com.sytenix.geotriggers

import com.sytenix.internal.jni.CoreFeatureFenceParameters
import com.sytenix.internal.jni.CoreFenceParameters
import com.sytenix.internal.jni.CoreFenceParametersType
import com.sytenix.internal.jni.CoreGraphicFenceParameters
import com.sytenix.internal.jni.CoreGraphicsOverlayFenceParameters
import com.sytenix.internal.wrapping.ArcGISFactory

internal class FenceParametersFactory: ArcGISFactory<CoreFenceParameters, FenceParameters>() {
    override fun convertToPublic(coreObject: CoreFenceParameters?): FenceParameters? {
        if (coreObject == null) return null

        // Each cast depends on objectType agreeing with the native class. An unlisted type returns
        // null. The !! in each branch turns a null from a subtype factory into a
        // NullPointerException rather than passing it on.
        return when (coreObject.objectType) {
            CoreFenceParametersType.FEATUREFENCEPARAMETERS -> {
                FeatureFenceParameters.Factory.convertToPublic(coreObject as CoreFeatureFenceParameters)!!
            }

            CoreFenceParametersType.GRAPHICSOVERLAYFENCEPARAMETERS -> {
                GraphicsOverlayFenceParameters.Factory.convertToPublic(coreObject as CoreGraphicsOverlayFenceParameters)!!
            }

            CoreFenceParametersType.GRAPHICFENCEPARAMETERS -> {
                GraphicFenceParameters.Factory.convertToPublic(coreObject as CoreGraphicFenceParameters)!!
            }

            else -> null
        }
    }
}
