/*
 * Keeps downloaded map areas as folders under named storage roots, each holding an area.json
 * manifest and tile files at z/x_y.mmt. A caller starts an area with begin, writes tiles with
 * tile, then calls finish, which counts the tiles and marks the area complete; read serves only
 * complete areas. The area list is loaded from disk lazily and cached until begin, finish or
 * delete clears it. Both tiles and the finished manifest are written to a .part file and then
 * renamed into place.
 */
package org.selnotro.app.api

import java.io.File
import java.io.FileFilter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONObject

/** Durable storage for downloaded map areas. */
class MapStore(private val roots: () -> Map<String, File>) {

    private class Area(val dir: File, val info: JSONObject) {
        val id get() = info.getString("id")
        val saved get() = info.optLong("saved")
        val complete get() = info.optBoolean("complete")
        /**
         * A missing zooms list allows every zoom, and missing or malformed bounds cover
         * everything. Bounds are read as [lat, lon, lat, lon], so the first corner must be
         * south-west and the second north-east.
         */
        fun covers(z: Int, x: Long, y: Long): Boolean {
            val zooms = info.optJSONArray("zooms")
            if (zooms != null && (0 until zooms.length()).none { zooms.optInt(it) == z }) return false
            val b = info.optJSONArray("bounds") ?: return true
            if (b.length() != 4) return true
            val (x0, y0) = tileOf(b.optDouble(0), b.optDouble(1), z)
            val (x1, y1) = tileOf(b.optDouble(2), b.optDouble(3), z)
            // Tile y grows southward, so the southern corner gives the larger y. That is why the y
            // range runs from y1 up to y0.
            return x in x0..x1 && y in y1..y0
        }
    }

    private var cache: List<Area>? = null

    /**
     * Folders whose area.json is missing or fails to parse are skipped. The storage key is added
     * only in memory, and newest-first order makes read prefer the most recently saved area.
     */
    @Synchronized private fun all(): List<Area> = cache ?: roots().flatMap { (storage, root) ->
        root.listFiles(FileFilter { it.isDirectory })?.mapNotNull { dir ->
            runCatching { Area(dir, JSONObject(File(dir, "area.json").readText()).put("storage", storage)) }.getOrNull()
        } ?: emptyList()
    }.sortedByDescending { it.saved }.also { cache = it }

    @Synchronized private fun forget() { cache = null }
    private fun area(id: String) = all().find { it.id == id } ?: throw IllegalArgumentException("no such area")

    /**
     * The root is created first so the space figures describe an existing directory.
     */
    fun storages(): JSONArray = JSONArray(roots().map { (id, root) ->
        root.mkdirs()
        JSONObject().put("id", id).put("free", root.usableSpace).put("total", root.totalSpace)
    })
    /**
     * Each entry is copied through its string form, so callers cannot change the cached objects.
     */
    fun areas(): JSONArray = JSONArray(all().map { JSONObject(it.info.toString()) })

    @Synchronized fun begin(storage: String, manifest: String): String {
        val root = roots()[storage] ?: throw IllegalArgumentException("storage unavailable")
        val m = JSONObject(manifest)
        // The 96-byte limit counts UTF-8 bytes, not characters.
        val name = m.optString("name").takeIf { it.isNotEmpty() && it.toByteArray().size <= 96 }
            ?: throw IllegalArgumentException("invalid area name")
        val lat = m.optDouble("latitude")
        val lon = m.optDouble("longitude")
        // optDouble yields NaN for a missing key, so the isFinite checks also reject absent
        // fields. 85.05112878 is the Web Mercator latitude limit.
        if (!lat.isFinite() || lat.absoluteValue > 85.05112878 || !lon.isFinite() || lon.absoluteValue > 180) {
            throw IllegalArgumentException("invalid area position")
        }
        var id = "a${System.currentTimeMillis()}"
        // On a clash with an existing folder, "x" is appended until the name is free, for example
        // a123 then a123x.
        while (File(root, id).exists()) id += "x"
        val dir = File(root, id).also { if (!it.mkdirs()) throw IllegalStateException("cannot create the area folder") }
        val info = m.put("id", id).put("saved", System.currentTimeMillis())
            .put("complete", false).put("tiles", 0).put("bytes", 0)
        File(dir, "area.json").writeText(info.toString())
        forget()
        return id
    }

    /**
     * This method is not synchronized. Coordinates must fit the 2^z grid; at z=3, x and y range
     * over 0..7.
     */
    fun tile(id: String, z: Int, x: Long, y: Long, payload: ByteArray) {
        if (z !in 0..18 || x < 0 || y < 0 || x >= (1L shl z) || y >= (1L shl z)) {
            throw IllegalArgumentException("invalid tile coordinates")
        }
        if (!validRle(payload)) throw IllegalArgumentException("invalid tile data")
        val area = area(id)
        if (area.complete) throw IllegalStateException("area already saved")
        val crc = CRC32().apply { update(payload) }.value.toInt()
        // Little-endian header: magic, zoom, three padding bytes, x, y, payload length, CRC-32.
        val header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN)
            .put("MMT1".toByteArray()).put(z.toByte()).put(0).put(0).put(0)
            .putInt(x.toInt()).putInt(y.toInt()).putInt(payload.size).putInt(crc)
        val out = File(area.dir, "$z/${x}_$y.mmt").also { it.parentFile!!.mkdirs() }
        val part = File(out.path + ".part")
        part.outputStream().use { it.write(header.array()); it.write(payload) }
        // The old file is removed because renameTo can fail when the target exists.
        if (out.exists()) out.delete()
        if (!part.renameTo(out)) throw IllegalStateException("cannot save the tile")
    }

    @Synchronized fun finish(id: String): JSONObject {
        val area = area(id)
        val files = tileFiles(area.dir)
        if (files.isEmpty()) throw IllegalStateException("no tiles")
        // The byte total includes each tile's 24-byte header. Note that put also changes the
        // cached info object.
        val info = area.info.put("complete", true).put("tiles", files.size).put("bytes", files.sumOf { it.length() })
        // storage is stripped because all() adds it back from the root on load.
        val disk = JSONObject(info.toString()).apply { remove("storage") }
        val meta = File(area.dir, "area.json")
        val part = File(area.dir, "area.json.part")
        part.writeText(disk.toString())
        meta.delete()
        if (!part.renameTo(meta)) throw IllegalStateException("cannot save the area")
        forget()
        return area.info
    }

    @Synchronized fun delete(id: String) {
        // An unknown id is silently ignored.
        all().find { it.id == id }?.dir?.deleteRecursively()
        forget()
    }

    /**
     * The result is sorted by zoom, then y, then x; files whose folder name is not a number are
     * skipped.
     */
    fun tiles(id: String): JSONArray = JSONArray(tileFiles(area(id).dir).mapNotNull { file ->
        val z = file.parentFile!!.name.toIntOrNull() ?: return@mapNotNull null
        val parts = file.nameWithoutExtension.split('_')
        if (parts.size != 2) return@mapNotNull null
        JSONArray().put(z).put(parts[0].toLong()).put(parts[1].toLong())
    }.sortedWith(compareBy({ it.getInt(0) }, { it.getLong(2) }, { it.getLong(1) })))

    /**
     * With an area id, only that area is searched. Otherwise the first complete area covering the
     * tile wins. The whole file is returned, header included, and null comes back when no file is
     * found or the read fails.
     */
    fun read(z: Int, x: Long, y: Long, area: String? = null): ByteArray? =
        all().firstNotNullOfOrNull { entry ->
            if (!entry.complete || (area != null && entry.id != area) || (area == null && !entry.covers(z, x, y))) return@firstNotNullOfOrNull null
            File(entry.dir, "$z/${x}_$y.mmt").takeIf { it.isFile }?.let { runCatching { it.readBytes() }.getOrNull() }
        }

    private fun tileFiles(dir: File) = dir.listFiles { child -> child.isDirectory }
        ?.flatMap { level -> level.listFiles { it.name.endsWith(".mmt") }?.toList().orEmpty() }.orEmpty()

    companion object {
        // 4 magic bytes, 1 zoom byte, 3 padding bytes and four 4-byte ints make 24.
        const val HEADER = 24

        /** Runs of 4 bytes, each starting with a little-endian non-zero count; counts must add up to exactly 65536. */
        fun validRle(data: ByteArray): Boolean {
            // Every count is at least 1, so 65536 runs of 4 bytes (256 KiB) is the largest valid
            // size.
            if (data.isEmpty() || data.size % 4 != 0 || data.size > 256 * 1024) return false
            var total = 0
            for (i in data.indices step 4) {
                // Only the first two bytes of each run form the count; for example, bytes 00 01
                // give 256. The other two bytes are not checked.
                val count = (data[i].toInt() and 255) or ((data[i + 1].toInt() and 255) shl 8)
                if (count == 0) return false
                total += count
                if (total > 65_536) return false
            }
            return total == 65_536
        }

        // For example, lat 0, lon 0 at z=1 gives x = 0.5·2 = 1 and y = (1 − ln 1/π)/2·2 = 1, so
        // tile (1,1). Clamping keeps lon 180, which would give n, inside n − 1.
        fun tileOf(lat: Double, lon: Double, z: Int): Pair<Long, Long> {
            val n = 1L shl z
            val rad = Math.toRadians(lat.coerceIn(-85.05112878, 85.05112878))
            return (((lon + 180) / 360) * n).toLong().coerceIn(0, n - 1) to
                (((1 - ln(tan(rad) + 1 / cos(rad)) / Math.PI) / 2) * n).toLong().coerceIn(0, n - 1)
        }
    }
}
