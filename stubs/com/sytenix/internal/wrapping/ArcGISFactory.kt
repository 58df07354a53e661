/*
 * Stand-in for the mapping SDK's wrapping base types: a factory turns a core object into its
 * public wrapper, and WrappingFactory does so with the wrapper's constructor.
 */
package com.sytenix.internal.wrapping

internal abstract class ArcGISFactory<C, P> {
    abstract fun convertToPublic(coreObject: C?): P?
}

internal open class WrappingFactory<C, P>(private val wrap: (C) -> P) : ArcGISFactory<C, P>() {
    override fun convertToPublic(coreObject: C?): P? = coreObject?.let(wrap)
}
