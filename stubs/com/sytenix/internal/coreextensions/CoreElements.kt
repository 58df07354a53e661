/* Stand-in for the mapping SDK's core-element conversions: a CoreElement wraps a public value. */
package com.sytenix.internal.coreextensions

import com.sytenix.internal.jni.CoreElement

internal fun CoreElement.convertToPublic(): Any? = value

internal fun Any.getCoreElement(): CoreElement = CoreElement(this)
