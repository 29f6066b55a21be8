// Test-time stand-in: one local HTTPS server (okhttp3 mockwebserver) answering for the app's hosts
// delivery.maps.gov.bc.ca, maps.gov.bc.ca (ArcGIS MapServer), openmaps.gov.bc.ca (WFS) and
// archive.example (the app's archive), computing each answer from the request and stubs/bcserver/data.
package bcserver

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream
import kotlin.math.min

/**
 * Starts on a free loopback port as the JVM's HTTPS proxy (https.proxyHost/Port): OkHttp sends
 * CONNECT with the real host name, then TLS inside the tunnel with the [FakeTls] certificate.
 * [requests] holds every URL asked for (not the CONNECTs), in order.
 */
class BcServer(private val data: DataSet = DataSet.locate()) {
    val requests: MutableList<HttpUrl> = CopyOnWriteArrayList()
    private var server: MockWebServer? = null

    fun start() {
        FakeTls.install()
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            // MockWebServer ends the CONNECT exchange as peek() says, not as dispatch() answers
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        s.useHttps(FakeTls.serverCertificates.sslSocketFactory(), true)
        s.start(InetAddress.getByAddress("localhost", byteArrayOf(127, 0, 0, 1)), 0)
        server = s
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", s.port.toString())
    }

    /** Stops answering; with [keepProxy] the proxy setting still names the closed port, so calls fail at once. */
    fun shutdown(keepProxy: Boolean = false) {
        server?.shutdown()
        server = null
        if (!keepProxy) { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort") }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        // HTTP/1.1 names the host in Host, HTTP/2 in :authority
        val host = (request.getHeader("Host") ?: request.getHeader(":authority") ?: "").substringBefore(':')
        val url = "https://$host${request.path}".toHttpUrlOrNull() ?: return notFound()
        requests += url
        // Any method other than GET gets 405 here, whereas an ArcGIS query endpoint also accepts
        // POST.
        if (request.method != "GET") return MockResponse().setResponseCode(405)
        return when (host) {
            "delivery.maps.gov.bc.ca", "maps.gov.bc.ca" -> ArcGis(data).answer(url)
            "openmaps.gov.bc.ca" -> Wfs(data).answer(url)
            "archive.example" -> Archive(data).answer(url)
            else -> null
        } ?: notFound()
    }
}

internal fun notFound() = MockResponse().setResponseCode(404).setBody("Not Found")

internal fun json(body: Any, code: Int = 200) =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json;charset=UTF-8").setBody(body.toString())

/** "yyyy-MM-dd" text of the data set, read as midnight UTC. */
private val DATE = Regex("""\d{4}-\d{2}-\d{2}""")

internal fun isoDate(v: Any?): Boolean = v is String && DATE.matches(v)

internal fun dateMillis(v: String): Long =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(v)!!.time

/**
 * ArcGIS REST MapServer layers: `/arcgis/rest/services/whse/{service}/MapServer/{id}?f=json` (layer
 * metadata) and `.../{id}/query` with where, geometry (point "x,y", envelope "xmin,ymin,xmax,ymax"
 * or their JSON forms) + geometryType + inSR 4326 + spatialRel intersects, outFields, returnGeometry,
 * returnCountOnly, resultOffset/resultRecordCount (at most [MAX_RECORDS] a page, exceededTransferLimit
 * when more match), f=geojson (dates as epoch millis, as ArcGIS gives them).
 */
private class ArcGis(private val data: DataSet) {
    /** One MapServer layer: what it holds, as the real service names it. */
    class Layer(val name: String, val description: String, val geometryType: String, val features: (Envelope?) -> List<Feature>)

    private fun tagged(key: String) = { _: Envelope? -> data.layers.filter { it.tag() == key } }

    private val poly = "esriGeometryPolygon"
    private val point = "esriGeometryPoint"

    private val services: Map<String, Map<Int, Layer>> = mapOf(
        "bcgw_pub_whse_mineral_tenure" to mapOf(
            36 to Layer("Mineral, Placer and Coal Tenure", "Current mineral, placer and coal titles (MTA_ACQUIRED_TENURE_SVW).", poly) { data.tenures },
            11 to Layer("Tenure History", "Past revisions of mineral and placer titles, one record per revision.", poly) { data.history },
            21 to Layer("Mineral Reserve Sites", "Sites where mineral or placer titles may not be registered.", poly, tagged("reserves")),
            61 to Layer("MINFILE Mineral Occurrences", "Mineral occurrences of the MINFILE database.", point, tagged("mineral-occurrences")),
            39 to Layer("MINFILE Production", "MINFILE occurrences with recorded production.", point, tagged("mineral-production")),
            74 to Layer("Crown Granted Mineral Claims", "Mineral claims granted by the Crown.", poly, tagged("crown-granted")),
            84 to Layer("Notice of Work - Regional Mines", "Permitted regional mine areas from notices of work.", poly, tagged("active-mines")),
            23 to Layer("Major Mine Permitted Areas", "Permitted areas of major mines.", poly, tagged("major-mines")),
            35 to Layer("Mineral Potential Tracts", "Tracts ranked for metallic mineral potential.", poly, tagged("mineral-potential")),
            52 to Layer("MTO Placer Grid", "The Mineral Titles Online cell grid with placer and mineral status.", poly) { env -> data.grid.cells(env) },
        ),
        "bcgw_pub_whse_tantalis" to mapOf(
            14 to Layer("Survey Parcels", "Surveyed Crown land parcels (TANTALIS).", poly, tagged("tantalis-parcels")),
            6 to Layer("Crown Tenures", "Crown land dispositions (TANTALIS).", poly, tagged("tantalis-tenures")),
        ),
    )

    private val path = Regex("""/arcgis/rest/services/whse/([a-z_]+)/MapServer/(\d+)(/query)?/?""")

    fun answer(url: HttpUrl): MockResponse? {
        val m = path.matchEntire(url.encodedPath) ?: return null
        val id = m.groupValues[2].toInt()
        val layer = services[m.groupValues[1]]?.get(id) ?: return null
        return try {
            if (m.groupValues[3].isEmpty()) metadata(id, layer, url) else query(layer, url)
        } catch (e: IllegalArgumentException) {
            json(JSONObject().put("error", JSONObject().put("code", 400).put("message", "Unable to complete operation.")
                .put("details", JSONArray().put(e.message))), 400)
        }
    }

    private fun metadata(id: Int, layer: Layer, url: HttpUrl): MockResponse {
        // A request with no f, or an f other than json or pjson, is refused with 400 here; the
        // ArcGIS REST directory answers such a request with an HTML page.
        require(url.queryParameter("f") in setOf("json", "pjson")) { "f=json expected" }
        val features = layer.features(null)
        val extent = Envelope().apply { features.forEach { expandToInclude(it.geom.envelopeInternal) } }
        val fields = JSONArray().put(field("OBJECTID", "esriFieldTypeOID"))
        features.flatMap { f -> f.props.keys().asSequence().map { it to f.props.get(it) }.toList() }
            .filter { (k, _) -> k != "OBJECTID" && k != "__layer" }.distinctBy { it.first }
            .forEach { (k, v) ->
                fields.put(field(k, when {
                    isoDate(v) -> "esriFieldTypeDate"
                    v is Int || v is Long -> "esriFieldTypeInteger"
                    v is Number -> "esriFieldTypeDouble"
                    else -> "esriFieldTypeString"
                }))
            }
        val wkid = JSONObject().put("wkid", 4326)
        return json(JSONObject().put("currentVersion", 10.91).put("id", id).put("name", layer.name).put("type", "Feature Layer")
            .put("description", layer.description).put("geometryType", layer.geometryType)
            .put("extent", JSONObject().put("xmin", extent.minX).put("ymin", extent.minY).put("xmax", extent.maxX)
                .put("ymax", extent.maxY).put("spatialReference", wkid))
            .put("drawingInfo", JSONObject().put("renderer", JSONObject().put("type", "simple")))
            .put("objectIdField", "OBJECTID").put("fields", fields).put("maxRecordCount", MAX_RECORDS)
            .put("supportedQueryFormats", "JSON, geoJSON").put("capabilities", "Map,Query,Data"))
    }

    private fun field(name: String, type: String) = JSONObject().put("name", name).put("type", type).put("alias", name)

    private fun query(layer: Layer, url: HttpUrl): MockResponse {
        fun q(name: String) = url.queryParameter(name)?.takeIf { it.isNotBlank() }
        // Only f=geojson is served here, while an ArcGIS MapServer query also answers f=json and
        // f=pjson in Esri JSON.
        require(q("f") == "geojson") { "only f=geojson is served" }
        val where = Where.parse(q("where") ?: "1=1")
        q("inSR")?.let { require(it == "4326" || it.replace(" ", "") == "{\"wkid\":4326}") { "inSR $it is not held" } }
        q("outSR")?.let { require(it == "4326") { "outSR $it is not held" } }
        // Only intersects is served here; ArcGIS also takes other spatialRel values, such as
        // esriSpatialRelContains and esriSpatialRelWithin.
        require((q("spatialRel") ?: "esriSpatialRelIntersects") == "esriSpatialRelIntersects") { "only esriSpatialRelIntersects" }
        val shape = q("geometry")?.let { shape(it, q("geometryType") ?: "esriGeometryEnvelope") }
        val matches = layer.features(shape?.envelopeInternal)
            .filter { where.matches(it.props) && (shape == null || shape.intersects(it.geom)) }
            .sortedBy { it.objectId }
        if (q("returnCountOnly") == "true") return json(JSONObject().put("count", matches.size))
        val offset = q("resultOffset")?.toInt() ?: 0
        val page = matches.drop(offset).take(min(q("resultRecordCount")?.toInt() ?: MAX_RECORDS, MAX_RECORDS))
        val outFields = q("outFields")?.split(',')?.map { it.trim() } ?: listOf("OBJECTID")
        val withGeometry = q("returnGeometry") != "false"
        val out = JSONArray()
        for (f in page) {
            val props = JSONObject()
            val names = if ("*" in outFields) f.props.keys().asSequence().filter { it != "__layer" }.toList() else outFields
            for (n in names) {
                val v = if (f.props.isNull(n)) JSONObject.NULL else f.props.get(n)
                props.put(n, if (isoDate(v)) dateMillis(v as String) else v)
            }
            out.put(JSONObject().put("type", "Feature").put("id", f.objectId)
                .put("geometry", if (withGeometry) f.geometry else JSONObject.NULL).put("properties", props))
        }
        val body = JSONObject().put("type", "FeatureCollection").put("features", out)
        if (offset + page.size < matches.size) body.put("exceededTransferLimit", true)
        return json(body)
    }

    /** The query geometry, WGS84: "x,y", "xmin,ymin,xmax,ymax", or {"x","y"} / {"xmin",...} JSON. */
    private fun shape(text: String, type: String): Geometry {
        val n: List<Double> = if (text.trimStart().startsWith("{")) JSONObject(text).let { o ->
            if (o.has("x")) listOf(o.getDouble("x"), o.getDouble("y"))
            else listOf(o.getDouble("xmin"), o.getDouble("ymin"), o.getDouble("xmax"), o.getDouble("ymax"))
        } else text.split(',').map { it.trim().toDoubleOrNull() ?: throw IllegalArgumentException("bad geometry $text") }
        // Only point and envelope geometries are accepted here; an ArcGIS query also takes
        // polygon, polyline and multipoint geometries.
        return when {
            type == "esriGeometryPoint" && n.size == 2 ->
                Geo.factory.createPoint(Coordinate(n[0], n[1]))
            type == "esriGeometryEnvelope" && n.size == 4 -> Geo.toJts(Geo.box(n[0], n[1], n[2], n[3]))
            else -> throw IllegalArgumentException("geometry $text does not fit $type")
        }
    }

    companion object {
        /** The layers' maxRecordCount. */
        const val MAX_RECORDS = 1000
    }
}

/**
 * The BC GeoServer WFS at `/geo/pub/wfs` (and `/geo/pub/ows`): GetFeature of
 * pub:WHSE_MINERAL_TENURE.MTA_ACQUIRED_TENURE_SVW as application/json in EPSG:4326 (lon/lat), with
 * CQL_FILTER, startIndex + count (or maxFeatures) paging, numberMatched/numberReturned, and dates as
 * GeoServer writes them ("yyyy-MM-ddZ"). Key names are case-insensitive, as in WFS.
 */
private class Wfs(private val data: DataSet) {
    private val typeName = "WHSE_MINERAL_TENURE.MTA_ACQUIRED_TENURE_SVW"

    fun answer(url: HttpUrl): MockResponse? {
        if (url.encodedPath !in setOf("/geo/pub/wfs", "/geo/pub/ows")) return null
        val params = url.queryParameterNames.associateBy({ it.lowercase() }) { url.queryParameter(it) ?: "" }
        fun q(name: String) = params[name.lowercase()]?.takeIf { it.isNotBlank() }
        return try {
            require(q("service").equals("WFS", true)) { "service must be WFS" }
            // Only GetFeature is served here; a WFS also answers GetCapabilities and
            // DescribeFeatureType.
            require(q("request").equals("GetFeature", true)) { "only GetFeature is served" }
            val type = (q("typeNames") ?: q("typeName"))?.substringAfter(':')
            require(type == typeName) { "Feature type ${q("typeNames") ?: q("typeName")} unknown" }
            // A missing outputFormat is refused here, whereas GeoServer's WFS falls back to GML.
            require(q("outputFormat")?.lowercase() in setOf("application/json", "json")) { "only application/json is served" }
            // Any srsName ending in 4326 is accepted and the geometries are never reprojected,
            // while GeoServer reprojects to the reference system that was asked for.
            q("srsName")?.let { require(it.endsWith("4326")) { "srsName $it is not held" } }
            val where = q("CQL_FILTER")?.let { Where.parse(it) }
            val matches = data.tenures.filter { where == null || where.matches(it.props) }.sortedBy { it.objectId }
            val start = q("startIndex")?.toInt() ?: 0
            val count = (q("count") ?: q("maxFeatures"))?.toInt() ?: Int.MAX_VALUE
            val page = matches.drop(start).take(count)
            val out = JSONArray()
            for (f in page) {
                val props = JSONObject()
                for (k in f.props.keys()) {
                    val v = f.props.get(k)
                    props.put(k, if (isoDate(v)) "${v}Z" else v)
                }
                out.put(JSONObject().put("type", "Feature").put("id", "$typeName.fid-${f.objectId}")
                    .put("geometry", f.geometry).put("geometry_name", "GEOMETRY").put("properties", props))
            }
            json(JSONObject().put("type", "FeatureCollection").put("features", out)
                .put("totalFeatures", matches.size).put("numberMatched", matches.size).put("numberReturned", page.size)
                .put("timeStamp", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
                .put("crs", JSONObject().put("type", "name").put("properties", JSONObject().put("name", "urn:ogc:def:crs:EPSG::4326"))))
        } catch (e: IllegalArgumentException) {
            MockResponse().setResponseCode(400).setHeader("Content-Type", "application/xml").setBody(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ows:ExceptionReport xmlns:ows=\"http://www.opengis.net/ows/1.1\" " +
                    "version=\"2.0.0\"><ows:Exception exceptionCode=\"InvalidParameterValue\"><ows:ExceptionText>" +
                    (e.message ?: "").replace("&", "&amp;").replace("<", "&lt;") + "</ows:ExceptionText></ows:Exception></ows:ExceptionReport>")
        }
    }
}

/**
 * The app's archive host: `/datasets/{ABBR}.geojson[.gz]` (a district's claims, mineral leases,
 * lapsed claims and reference features, each tagged with `__layer`, cut by the district's bounding
 * box), `/datasets/{ABBR}_grid.geojson[.gz]` (its placer-grid cells), `/app/districts/{slug}/manifest.json`
 * (the bundle files and their sizes), `/app/districts/{slug}/style.json` (its satellite map style)
 * and `/app/tim_hortons.json`.
 */
private class Archive(private val data: DataSet) {
    private val dataset = Regex("""/datasets/([A-Za-z0-9]+?)(_grid)?\.geojson(\.gz)?""")
    private val district = Regex("""/app/districts/([a-z0-9-]+)/(manifest|style)\.json""")

    fun answer(url: HttpUrl): MockResponse? {
        val path = url.encodedPath
        if (path == "/app/tim_hortons.json") return json(data.timHortons)
        dataset.matchEntire(path)?.let { m ->
            val d = data.districts.firstOrNull { it.abbr == m.groupValues[1] } ?: return null
            val bytes = bundle(d, grid = m.groupValues[2].isNotEmpty())
            return if (m.groupValues[3].isEmpty()) MockResponse().setHeader("Content-Type", "application/geo+json").setBody(Buffer().write(bytes))
                   else MockResponse().setHeader("Content-Type", "application/gzip").setBody(Buffer().write(gzip(bytes)))
        }
        district.matchEntire(path)?.let { m ->
            val d = data.districts.firstOrNull { it.slug == m.groupValues[1] } ?: return null
            return json(if (m.groupValues[2] == "manifest") manifest(d) else style(d))
        }
        return null
    }

    /** The district's bundle: the archive's tags, dates as ISO text (the app turns them into millis). */
    fun bundle(d: District, grid: Boolean): ByteArray {
        val box = Geo.toJts(Geo.box(d.bounds.minX, d.bounds.minY, d.bounds.maxX, d.bounds.maxY))
        val tagged = mutableListOf<Pair<String, Feature>>()
        if (grid) data.grid.cells(d.bounds).forEach { tagged += "placer-grid" to it }
        else {
            for (t in data.tenures) {
                val type = t.props.optString("TENURE_TYPE_CODE") + t.props.optString("TENURE_SUB_TYPE_CODE")
                when (type) { "PC" -> tagged += "claims-placer" to t; "ML" -> tagged += "leases-mineral" to t }
            }
            // lapsed: the latest revision of each placer title that is not current
            val current = data.tenures.map { it.props.optLong("TENURE_NUMBER_ID") }.toSet()
            data.history.filter { it.props.optString("TENURE_TYPE_CODE") == "P" && it.props.optLong("TENURE_NUMBER_ID") !in current }
                .groupBy { it.props.optLong("TENURE_NUMBER_ID") }.values
                .forEach { revs -> tagged += "lapsed-claims" to revs.maxBy { it.props.optInt("REVISION_NUMBER") } }
            // reference layers as the app's catalogue asks for them: the panning reserves are not among the reserves
            data.layers.filterNot { it.props.optString("MTA_SITE_REASON_DESCRIPTION").startsWith("Panning") }
                .forEach { tagged += it.tag() to it }
        }
        val out = JSONArray()
        for ((tag, f) in tagged) {
            if (!box.intersects(f.geom)) continue
            val props = JSONObject().put("__layer", tag)
            for (k in f.props.keys()) if (k != "__layer") f.props.get(k).let { props.put(k, if (isoDate(it)) "${it}T00:00:00Z" else it) }
            out.put(JSONObject().put("type", "Feature").put("properties", props).put("geometry", f.geometry))
        }
        return JSONObject().put("type", "FeatureCollection").put("name", d.abbr + if (grid) "_grid" else "")
            .put("features", out).toString().toByteArray()
    }

    private fun gzip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(bytes) } }.toByteArray()

    private fun manifest(d: District): JSONObject {
        val files = JSONArray()
        var total = 0L
        for (grid in listOf(false, true)) {
            val size = gzip(bundle(d, grid)).size.toLong()
            total += size
            files.put(JSONObject().put("path", "/datasets/${d.abbr}${if (grid) "_grid" else ""}.geojson.gz").put("size_bytes", size))
        }
        return JSONObject().put("slug", d.slug).put("name", d.name).put("abbr", d.abbr).put("files", files).put("size_bytes", total)
    }

    private fun style(d: District): JSONObject {
        val bounds = JSONArray().put(d.bounds.minX).put(d.bounds.minY).put(d.bounds.maxX).put(d.bounds.maxY)
        fun raster(path: String) = JSONObject().put("type", "raster").put("tileSize", 256).put("maxzoom", 19).put("bounds", bounds)
            .put("tiles", JSONArray().put("https://server.arcgisonline.com/ArcGIS/rest/services/$path/MapServer/tile/{z}/{y}/{x}"))
        return JSONObject().put("version", 8).put("name", "${d.name} offline")
            .put("sources", JSONObject().put("esri-satellite", raster("World_Imagery"))
                .put("esri-labels", raster("Reference/World_Boundaries_and_Places")))
            .put("layers", JSONArray()
                .put(JSONObject().put("id", "satellite").put("type", "raster").put("source", "esri-satellite"))
                .put(JSONObject().put("id", "labels").put("type", "raster").put("source", "esri-labels")))
    }
}
