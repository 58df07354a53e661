/*
 * Models the helper-services section of a portal's JSON as a serializable data class. Each key
 * maps, by its serial name, to an internal HelperServiceUrl wrapper or a list of them, and each
 * public property unwraps that wrapper to its url string. Parsing goes through the companion's
 * fromJsonOrNull, whose lenient decoder fills absent keys with the constructor defaults, and
 * toJson writes the object back out. Instances are immutable, so the getters recompute from the
 * stored wrappers on every read and share no other state.
 */
package com.sytenix.portal

import com.sytenix.io.JsonSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Provides the helper services for the [Portal].
 */
@Serializable
public data class PortalHelperServices(
    @SerialName("analysis")
    internal val analysisServiceUrl: HelperServiceUrl? = null,
    @SerialName("asyncClosestFacility")
    internal val asyncClosestFacilityServiceUrl: HelperServiceUrl? = null,
    @SerialName("asyncLocationAllocation")
    internal val asyncLocationAllocationServiceUrl: HelperServiceUrl? = null,
    @SerialName("asyncODCostMatrix")
    internal val asyncOdCostMatrixServiceUrl: HelperServiceUrl? = null,
    @SerialName("asyncRoute")
    internal val asyncRouteServiceUrl: HelperServiceUrl? = null,
    @SerialName("asyncServiceArea")
    internal val asyncServiceAreaServiceUrl: HelperServiceUrl? = null,
    @SerialName("asyncVRP")
    internal val asyncVrpServiceUrl: HelperServiceUrl? = null,
    @SerialName("closestFacility")
    internal val closestFacilityServiceUrl: HelperServiceUrl? = null,
    @SerialName("defaultElevationLayers")
    internal val defaultElevationServices: List<ElevationServiceInfo> = listOf(),
    @SerialName("elevation")
    internal val elevationServiceUrl: HelperServiceUrl? = null,
    @SerialName("elevationSync")
    internal val elevationSyncServiceUrl: HelperServiceUrl? = null,
    @SerialName("geocode")
    internal val geocodeServiceUrls: List<HelperServiceUrl> = listOf(),
    @SerialName("geoenrichment")
    internal val geoenrichmentServiceUrl: HelperServiceUrl? = null,
    @SerialName("geometry")
    internal val geometryServiceUrl: HelperServiceUrl? = null,
    @SerialName("hydrology")
    internal val hydrologyServiceUrl: HelperServiceUrl? = null,
    @SerialName("locationTracking")
    internal val locationTrackingServiceUrl: HelperServiceUrl? = null,
    @SerialName("printTask")
    internal val printTaskUrl: HelperServiceUrl? = null,
    @SerialName("route")
    internal val routeServiceUrl: HelperServiceUrl? = null,
    @SerialName("serviceArea")
    internal val serviceAreaServiceUrl: HelperServiceUrl? = null,
    @SerialName("syncVRP")
    internal val syncVrpServiceUrl: HelperServiceUrl? = null,
    @SerialName("traffic")
    internal val trafficServiceUrl: HelperServiceUrl? = null
): JsonSerializable {

    /**
     * The base URL of the portal's analysis service.
     */
    public val analysis: String?
        get() = analysisServiceUrl?.url

    /**
     * The base URL of the portal's asynchronous closest facility service.
     */
    public val asyncClosestFacility: String?
        get() = asyncClosestFacilityServiceUrl?.url

    /**
     * The base URL of the portal's asynchronous location allocation service.
     */
    public val asyncLocationAllocation: String?
        get() = asyncLocationAllocationServiceUrl?.url

    /**
     * The base URL of the portal's asynchronous origin destination cost matrix service.
     */
    public val asyncOdCostMatrix: String?
        get() = asyncOdCostMatrixServiceUrl?.url

    /**
     * The base URL of the portal's asynchronous route service.
     */
    public val asyncRoute: String?
        get() = asyncRouteServiceUrl?.url

    /**
     * The base URL of the portal's asynchronous service area service.
     */
    public val asyncServiceArea: String?
        get() = asyncServiceAreaServiceUrl?.url

    /**
     * The base URL of the portal's asynchronous vehicle routing service.
     */
    public val asyncVrp: String?
        get() = asyncVrpServiceUrl?.url

    /**
     * The base URL of the portal's closest facility service.
     */
    public val closestFacility: String?
        get() = closestFacilityServiceUrl?.url

    /**
     * The base URL of the portal's elevation service.
     */
    public val elevation: String?
        get() = elevationServiceUrl?.url

    /**
     * The base URL of the portal's elevation sync service.
     */
    public val elevationSync: String?
        get() = elevationSyncServiceUrl?.url

    /**
     * The list of base URLs of the portal's geocoding services.
     */
    public val geocode: List<String>
        get() = geocodeServiceUrls.map { it.url }

    /**
     * The base URL of the portal's geoenrichment service.
     */
    public val geoenrichment: String?
        get() = geoenrichmentServiceUrl?.url

    /**
     * The base URL of the portal's geometry service.
     */
    public val geometry: String?
        get() = geometryServiceUrl?.url

    /**
     * The base URL of the portal's hydrology service.
     */
    public val hydrology: String?
        get() = hydrologyServiceUrl?.url

    /**
     * The base URL of the portal's location tracking service.
     */
    public val locationTracking: String?
        get() = locationTrackingServiceUrl?.url

    /**
     * The base URL of the portal's print task service.
     */
    public val printTask: String?
        get() = printTaskUrl?.url

    /**
     * The base URL of the portal's route service.
     */
    public val route: String?
        get() = routeServiceUrl?.url

    /**
     * The base URL of the portal's service area service.
     */
    public val serviceArea: String?
        get() = serviceAreaServiceUrl?.url

    /**
     * The base URL of the portal's synchronous vehicle routing service.
     */
    public val syncVrp: String?
        get() = syncVrpServiceUrl?.url

    /**
     * The base URL of the portal's traffic information service.
     */
    public val traffic: String?
        get() = trafficServiceUrl?.url

    // Encodes with the default Json instance, not the companion's lenient one. Under its default
    // settings, properties still equal to their constructor defaults are left out, so an object
    // with only the geometry URL set yields just the geometry key. Decoding that string back
    // restores the other properties to null or empty lists, so a round trip through fromJsonOrNull
    // gives an equal object.
    public override fun toJson(): String = Json.encodeToString(serializer(), this)

    // Holds the parsing entry point, keeping the configured decoder beside the only function that
    // uses it.
    public companion object {
        // Initialized once, when the companion is first used, and then reused by every
        // fromJsonOrNull call; toJson does not use it.
        private val json: Json = Json {
            // Portal responses can carry keys that have no matching property here; without this
            // flag, such a key would make decoding fail instead of being skipped.
            ignoreUnknownKeys = true
        }

        // Each listed key is read through its serial name, for example "asyncODCostMatrix" into
        // asyncOdCostMatrixServiceUrl, and any absent key takes its default. An input of {}
        // therefore yields an object whose single-URL getters are all null and whose geocode list
        // is empty. JSON that is malformed, or that has a value of the wrong shape, gives null.
        public fun fromJsonOrNull(jsonString: String): PortalHelperServices? {
            return try { json.decodeFromString(serializer(), jsonString) } catch (e: IllegalArgumentException) { null }
        }
    }
}
