/* Stand-in for the mapping SDK's portal helper-service entries as the portal JSON gives them. */
package com.sytenix.portal

import kotlinx.serialization.Serializable

@Serializable
public data class HelperServiceUrl(val url: String)

@Serializable
public data class ElevationServiceInfo(val url: String)
