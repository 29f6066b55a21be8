// Test-time stand-in: the data set behind the replacement server for the app's HTTPS hosts (see README.md).
package bcserver

import org.json.JSONArray
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.Polygon
import java.io.File
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt

/** One feature of the data set: its properties as stored (dates as "yyyy-MM-dd") and its geometry. */
class Feature(val props: JSONObject, val geometry: JSONObject) {
    val geom: Geometry = Geo.toJts(geometry)
    val objectId: Long get() = props.optLong("OBJECTID")
    fun tag(): String = props.optString("__layer")
}

/** A regional district of the app's own asset (src/main/assets/district_boundaries.geojson). */
class District(val name: String, val abbr: String, val bounds: Envelope) {
    val slug: String get() = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
}

/**
 * The files in stubs/bcserver/data: current tenures (the tenure view behind ArcGIS layer 36 and
 * the WFS), tenure history (layer 11), reference-layer features tagged with the app's layer keys,
 * the placer-grid definition and the Tim Hortons list; districts come from the app's asset.
 */
class DataSet(root: File) {
    private val dir = File(root, "stubs/bcserver/data")
    val tenures: List<Feature> = features(File(dir, "tenure.geojson"))
    val history: List<Feature> = features(File(dir, "history.geojson"))
    val layers: List<Feature> = features(File(dir, "layers.geojson"))
    val grid = Grid(JSONObject(File(dir, "grid.json").readText()), tenures)
    val timHortons = JSONArray(File(dir, "tim_hortons.json").readText())
    val districts: List<District> = features(File(root, "src/main/assets/district_boundaries.geojson")).map {
        District(it.props.optString("name"), it.props.optString("abbr"), it.geom.envelopeInternal)
    }

    private fun features(file: File): List<Feature> {
        val arr = JSONObject(file.readText()).getJSONArray("features")
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { Feature(it.getJSONObject("properties"), it.getJSONObject("geometry")) }
    }

    companion object {
        /** The project root: -Dbcserver.root, else the first folder up from the working directory holding stubs/bcserver. */
        fun locate(): DataSet {
            val root = System.getProperty("bcserver.root")?.let(::File)
                ?: generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                    .firstOrNull { File(it, "stubs/bcserver/data").isDirectory }
                ?: error("stubs/bcserver/data not found above ${System.getProperty("user.dir")}")
            return DataSet(root)
        }
    }
}

/**
 * The MTO placer grid: cells of 1/[rows] degree of latitude by 1/[cols] degree of longitude,
 * numbered from the equator and the prime meridian, made on request inside the definition's areas.
 * A cell whose centre lies in a current placer claim (mineral lease) is tenured, "T", else open, "O".
 */
class Grid(def: JSONObject, private val tenures: List<Feature>) {
    private val rows = def.getInt("rowsPerDegree")
    private val cols = def.getInt("colsPerDegree")
    private val areas: List<IntArray> = def.getJSONArray("areas").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            val r0 = floor(o.getDouble("south") * rows + 1e-9).toInt()
            val c0 = floor(o.getDouble("west") * cols + 1e-9).toInt()
            intArrayOf(r0, r0 + ((o.getDouble("north") - o.getDouble("south")) * rows).roundToInt() - 1,
                c0, c0 + ((o.getDouble("east") - o.getDouble("west")) * cols).roundToInt() - 1)
        }
    }

    /** The cells that touch [env] (all cells when null), in OBJECTID order. */
    fun cells(env: Envelope?): List<Feature> {
        val out = sortedMapOf<Long, Feature>()
        for ((r0, r1, c0, c1) in areas) {
            val ra = if (env == null) r0 else maxOf(r0, floor(env.minY * rows).toInt())
            val rb = if (env == null) r1 else minOf(r1, floor(env.maxY * rows).toInt())
            val ca = if (env == null) c0 else maxOf(c0, floor(env.minX * cols).toInt())
            val cb = if (env == null) c1 else minOf(c1, floor(env.maxX * cols).toInt())
            for (r in ra..rb) for (c in ca..cb) {
                val id = r * 100_000L + (c + 50_000)
                if (id !in out) out[id] = cell(id, r, c)
            }
        }
        return out.values.toList()
    }

    private fun cell(id: Long, r: Int, c: Int): Feature {
        val s = r.toDouble() / rows; val n = (r + 1.0) / rows
        val w = c.toDouble() / cols; val e = (c + 1.0) / cols
        val centre = Geo.factory.createPoint(Coordinate((w + e) / 2, (s + n) / 2))
        fun status(type: String, sub: String) = if (tenures.any {
                it.props.optString("TENURE_TYPE_CODE") == type && it.props.optString("TENURE_SUB_TYPE_CODE") == sub &&
                    it.geom.contains(centre)
            }) "T" else "O"
        val haPerCell = (111.32 / rows) * (111.32 * cos(Math.toRadians((s + n) / 2)) / cols) * 100
        val props = JSONObject().put("OBJECTID", id).put("CELL_KEY_ID", "%05d%06d".format(r, -c))
            .put("QUARTER", (if (r % 2 == 0) "S" else "N") + (if (c % 2 == 0) "W" else "E"))
            .put("AREA_HA", Math.round(haPerCell * 100) / 100.0)
            .put("MTA_PLACER_STATUS_CODE", status("P", "C")).put("MTA_MINERAL_STATUS_CODE", status("M", "L"))
        return Feature(props, Geo.box(w, s, e, n))
    }
}

/** GeoJSON <-> JTS, WGS84 lon/lat. */
object Geo {
    val factory = GeometryFactory()

    fun box(w: Double, s: Double, e: Double, n: Double): JSONObject = JSONObject().put("type", "Polygon").put(
        "coordinates", JSONArray().put(JSONArray(listOf(w to s, e to s, e to n, w to n, w to s).map { (x, y) ->
            JSONArray().put(round6(x)).put(round6(y))
        }))
    )

    private fun round6(v: Double) = Math.round(v * 1e6) / 1e6

    fun toJts(g: JSONObject): Geometry {
        val c = g.getJSONArray("coordinates")
        return when (g.getString("type")) {
            "Point" -> factory.createPoint(coord(c))
            "LineString" -> factory.createLineString(coords(c))
            "Polygon" -> polygon(c)
            "MultiPolygon" -> factory.createMultiPolygon(Array(c.length()) { polygon(c.getJSONArray(it)) })
            else -> error("unsupported geometry ${g.getString("type")}")
        }
    }

    private fun coord(a: JSONArray) = Coordinate(a.getDouble(0), a.getDouble(1))
    private fun coords(a: JSONArray) = Array(a.length()) { coord(a.getJSONArray(it)) }
    private fun ring(a: JSONArray): LinearRing = factory.createLinearRing(coords(a))
    private fun polygon(a: JSONArray): Polygon =
        factory.createPolygon(ring(a.getJSONArray(0)), Array(a.length() - 1) { ring(a.getJSONArray(it + 1)) })
}

/**
 * The simple SQL / ECQL predicates the app sends as an ArcGIS `where` or a WFS `CQL_FILTER`:
 * comparisons (=, <>, !=, <, >, <=, >=) of a field with a number, a 'string' or DATE 'yyyy-MM-dd',
 * [NOT] LIKE, [NOT] IN (...), IS [NOT] NULL, AND / OR / NOT and parentheses. Anything else is
 * refused with [IllegalArgumentException], as the real servers refuse it.
 */
class Where private constructor(private val test: (JSONObject) -> Boolean) {
    fun matches(props: JSONObject): Boolean = test(props)

    companion object {
        private val TOKEN = Regex("""\s*(?:('(?:[^']|'')*')|(-?\d+(?:\.\d+)?)|([A-Za-z_][A-Za-z0-9_.]*)|(<=|>=|<>|!=|=|<|>|\(|\)|,))""")

        fun parse(text: String): Where {
            val tokens = mutableListOf<String>()
            var i = 0
            while (i < text.length) {
                if (text.substring(i).isBlank()) break
                val m = TOKEN.matchAt(text, i) ?: throw IllegalArgumentException("bad filter near: ${text.substring(i)}")
                tokens += m.groupValues[0].trim(); i = m.range.last + 1
            }
            val p = Parser(tokens)
            val t = p.or()
            require(p.done()) { "unexpected ${p.peek()} in filter" }
            return Where(t)
        }
    }

    private class Parser(val t: List<String>) {
        var i = 0
        fun peek() = t.getOrNull(i)
        fun done() = i == t.size
        fun kw(k: String) = peek()?.equals(k, ignoreCase = true) == true
        fun take(): String = t.getOrNull(i++) ?: throw IllegalArgumentException("filter ends early")
        fun expect(s: String) = require(take().equals(s, ignoreCase = true)) { "expected $s" }

        fun or(): (JSONObject) -> Boolean {
            var l = and()
            while (kw("OR")) { take(); val a = l; val b = and(); l = { a(it) || b(it) } }
            return l
        }

        fun and(): (JSONObject) -> Boolean {
            var l = not()
            while (kw("AND")) { take(); val a = l; val b = not(); l = { a(it) && b(it) } }
            return l
        }

        fun not(): (JSONObject) -> Boolean {
            if (kw("NOT")) { take(); val a = not(); return { !a(it) } }
            if (peek() == "(") { take(); val a = or(); expect(")"); return a }
            return predicate()
        }

        /** A value: a field's (null when absent), a number, a string or a date (both as text). */
        fun operand(): (JSONObject) -> Any? {
            val tok = take()
            if (tok.startsWith("'")) {
                val text = tok.substring(1, tok.length - 1).replace("''", "'")
                return { text }
            }
            if (tok[0] == '-' || tok[0].isDigit()) {
                val number = tok.toDouble()
                return { number }
            }
            if (tok.equals("DATE", true) || tok.equals("TIMESTAMP", true)) return operand()
            return { p -> if (p.isNull(tok)) null else p.get(tok) }
        }

        fun predicate(): (JSONObject) -> Boolean {
            val left = operand()
            val negate = kw("NOT").also { if (it) take() }
            if (kw("LIKE")) {
                take()
                val pat = take().also { require(it.startsWith("'")) { "LIKE needs a string" } }
                val re = Regex(pat.substring(1, pat.length - 1).replace("''", "'").split("%").joinToString(".*") { part ->
                    part.split("_").joinToString(".") { Regex.escape(it) }
                })
                return { p -> left(p)?.let { re.matches(it.toString()) != negate } ?: false }
            }
            if (kw("IN")) {
                take(); expect("(")
                val values = mutableListOf(operand())
                while (peek() == ",") { take(); values += operand() }
                expect(")")
                return { p -> left(p)?.let { v -> values.any { compare(v, it(p)) == 0 } != negate } ?: false }
            }
            require(!negate) { "NOT must precede LIKE or IN here" }
            if (kw("IS")) {
                take()
                val isNot = kw("NOT").also { if (it) take() }
                expect("NULL")
                return { p -> (left(p) == null) != isNot }
            }
            val ok: (Int) -> Boolean = when (val op = take()) {
                "=" -> { c -> c == 0 }
                "<>", "!=" -> { c -> c != 0 }
                "<" -> { c -> c < 0 }
                ">" -> { c -> c > 0 }
                "<=" -> { c -> c <= 0 }
                ">=" -> { c -> c >= 0 }
                else -> throw IllegalArgumentException("unknown operator $op")
            }
            val right = operand()
            return { p -> val a = left(p); val b = right(p); a != null && b != null && ok(compare(a, b)) }
        }

        /** Numbers compare as numbers, anything else as text (ISO dates sort as text). */
        fun compare(a: Any?, b: Any?): Int {
            if (a == null || b == null) return -2
            if (a is Number && b is Number) return a.toDouble().compareTo(b.toDouble())
            return a.toString().compareTo(b.toString())
        }
    }
}
