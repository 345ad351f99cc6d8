/*
 * Tests MapStore against two storage roots inside a fresh temporary folder for each test. Helpers
 * build run-length payloads and JSON manifests. saved() runs begin, tile and finish in that order,
 * then pauses so that each saved area is newer than the one before it. The tests cover storage
 * listing, the layout of a read, deletion, tile math, payload checks, refusals, and which area an
 * id-less read picks.
 */
package org.selnotro.app.api

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class MapStoreTest {
    @TempDir lateinit var dir: File
    /**
     * The store is lazy so that it is built only after JUnit has injected dir.
     */
    private val store by lazy { MapStore { mapOf("internal" to File(dir, "internal"), "card" to File(dir, "card")) } }

    /** Run-length tile data: one run of [value] for each count in [runs]. */
    private fun rle(vararg runs: Int, value: Byte = 1) = ByteBuffer.allocate(runs.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        .apply { runs.forEach { putShort(it.toShort()).put(value).put(0) } }.array()
    /**
     * Each run is a little-endian 2-byte count, the value and a zero byte, so two runs of 32768
     * give the 65536 cells that validRle accepts.
     */
    private val data = rle(32768, 32768)
    /**
     * lat and lon are Any so that a test can put in a quoted string, and extra is pasted in raw,
     * so it must start with a comma.
     */
    private fun manifest(name: String = "Harbour", lat: Any = 54.32, lon: Any = 10.14, extra: String = "") =
        """{"name":"$name","latitude":$lat,"longitude":$lon$extra}"""
    /**
     * The 5 ms sleep keeps saves that follow each other apart in time, which the newest-first
     * tests rely on.
     */
    private fun saved(storage: String = "internal", extra: String = "", payload: ByteArray = data) =
        store.begin(storage, manifest(extra = extra)).also { store.tile(it, 12, 2163, 1308, payload); store.finish(it); Thread.sleep(5) }
    private fun ids(list: JSONArray) = (0 until list.length()).map { list.getJSONObject(it).getString("id") }

    @Test fun storagesListEachRootAndCreateIt() {
        val list = store.storages()
        assertEquals(listOf("internal", "card"), ids(list))
        assertTrue(list.getJSONObject(0).getLong("total") > 0)
        assertTrue(File(dir, "card").isDirectory)
    }

    @Test fun saveAreaMarksItCompleteWithCounts() {
        val id = store.begin("card", manifest())
        store.tile(id, 12, 2163, 1308, data)
        store.tile(id, 12, 2164, 1308, data)
        val info = store.finish(id)
        assertTrue(info.getBoolean("complete"))
        // finish writes area.json in a folder named by the id, and bytes counts each tile as
        // header plus payload, here 2 × (HEADER + 8).
        val disk = JSONObject(File(dir, "card/$id/area.json").readText())
        assertEquals(2, disk.getInt("tiles"))
        assertEquals(2L * (MapStore.HEADER + data.size), disk.getLong("bytes"))
        assertTrue(disk.getBoolean("complete"))
        assertEquals("Harbour", disk.getString("name"))
    }

    @Test fun areasNewestFirstWithStorage() {
        val old = saved("internal")
        val new = saved("card")
        val areas = store.areas()
        // The card area was saved second, so it heads the list.
        assertEquals(listOf(new to "card", old to "internal"),
            (0 until areas.length()).map { areas.getJSONObject(it).let { a -> a.getString("id") to a.getString("storage") } })
    }

    @Test fun tilesListedAsZxy() {
        val id = saved()
        assertEquals("[[12,2163,1308]]", store.tiles(id).toString())
    }

    @Test fun readGivesHeaderThenPayload() {
        val id = saved()
        val file = store.read(12, 2163, 1308)!!
        val head = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("MMT1", String(file, 0, 4))
        assertEquals(12, file[4].toInt())
        // After "MMT1" and the zoom at byte 4, little-endian ints follow at 8, 12, 16 and 20: x,
        // y, payload length and the payload's CRC32.
        assertEquals(listOf(2163, 1308, data.size, CRC32().apply { update(data) }.value.toInt()),
            listOf(head.getInt(8), head.getInt(12), head.getInt(16), head.getInt(20)))
        assertArrayEquals(data, file.copyOfRange(MapStore.HEADER, file.size))
        assertArrayEquals(file, store.read(12, 2163, 1308, id))
        // A tile that no area holds reads as null, and so does an unknown area id.
        assertNull(store.read(12, 2163, 1309))
        assertNull(store.read(12, 2163, 1308, "a0"))
    }

    @Test fun deleteRemovesTheArea() {
        val id = saved()
        store.delete(id)
        assertEquals(0, store.areas().length())
        assertNull(store.read(12, 2163, 1308))
        assertFalse(File(dir, "internal/$id").exists())
    }

    @Test fun tileOfPositions() {
        // Worked example: (10.14 + 180) / 360 × 4096 ≈ 2163.4, which gives x 2163, so the pair is
        // (x, y).
        assertEquals(1L to 1L, MapStore.tileOf(0.0, 0.0, 1))
        assertEquals(2163L to 1308L, MapStore.tileOf(54.32, 10.14, 12))
        // The poles and the antimeridian clamp to the edge tiles.
        assertEquals(3L to 0L, MapStore.tileOf(90.0, 180.0, 2))
        assertEquals(0L to 3L, MapStore.tileOf(-90.0, -180.0, 2))
    }

    @Test fun validRleChecksRunsAndTotal() {
        assertTrue(MapStore.validRle(data))
        // 65536 runs of one cell each also add up to exactly 65536.
        assertTrue(MapStore.validRle(rle(*IntArray(65536) { 1 })))
        assertFalse(MapStore.validRle(ByteArray(0)))
        // Seven bytes are not whole 4-byte runs; after that come a zero-length run, a total of
        // 65535 and a total of 65537.
        assertFalse(MapStore.validRle(data.copyOf(7)))
        assertFalse(MapStore.validRle(rle(0, 32768, 32768)))
        assertFalse(MapStore.validRle(rle(32768, 32767)))
        assertFalse(MapStore.validRle(rle(32768, 32768, 1)))
    }

    @Test fun beginRefusals() {
        // 48 two-byte characters are 96 bytes, 49 are 98.
        store.begin("internal", manifest(name = "é".repeat(48)))
        for (bad in listOf(manifest(name = ""), manifest(name = "é".repeat(49)))) {
            assertEquals("invalid area name", assertThrows<IllegalArgumentException> { store.begin("internal", bad) }.message)
        }
        for (bad in listOf(manifest(lat = 85.06), manifest(lon = -180.5), manifest(lat = "\"north\""))) {
            assertEquals("invalid area position", assertThrows<IllegalArgumentException> { store.begin("internal", bad) }.message)
        }
        // "usb" is not a key the lambda returns.
        assertEquals("storage unavailable", assertThrows<IllegalArgumentException> { store.begin("usb", manifest()) }.message)
    }

    @Test fun tileRefusalsAndResend() {
        val id = store.begin("internal", manifest())
        // Zoom 19 is out of range, and at zoom 2 column 4 is past the last one, 3, while row -1 is
        // before the first.
        for ((z, x, y) in listOf(Triple(19, 0L, 0L), Triple(2, 4L, 0L), Triple(2, 0L, -1L))) {
            assertEquals("invalid tile coordinates", assertThrows<IllegalArgumentException> { store.tile(id, z, x, y, data) }.message)
        }
        assertThrows<IllegalArgumentException> { store.tile(id, 2, 0, 0, data.copyOf(6)) }
        // The payload is fine here, but the area id is unknown.
        assertThrows<IllegalArgumentException> { store.tile("a0", 2, 0, 0, data) }
        store.tile(id, 2, 0, 0, data)
        val again = rle(65535, 1, value = 7)
        // Sending the same tile again replaces it: the read gives the second payload, and the tile
        // list still has one entry.
        store.tile(id, 2, 0, 0, again)
        store.finish(id)
        assertArrayEquals(again, store.read(2, 0, 0, id)!!.copyOfRange(MapStore.HEADER, MapStore.HEADER + again.size))
        assertEquals(1, store.tiles(id).length())
        // Once an area is finished, it takes no more tiles.
        assertThrows<IllegalStateException> { store.tile(id, 2, 0, 1, data) }
    }

    @Test fun finishWithoutTilesRefused() {
        val id = store.begin("internal", manifest())
        assertEquals("no tiles", assertThrows<IllegalStateException> { store.finish(id) }.message)
    }

    @Test fun readPicksNewestCompleteCoveringArea() {
        val other = rle(65535, 1, value = 9)
        saved(payload = other)
        // newest limits itself to zoom 12 and bounds around the tile, zoomed lists no 12, away
        // lies elsewhere, and open is never finished.
        val newest = saved(extra = ""","zooms":[12],"bounds":[54.3,10.1,54.35,10.2]""")
        val zoomed = saved(extra = ""","zooms":[11,13]""")
        val away = saved(extra = ""","bounds":[-10,-10,-9,-9]""")
        val open = store.begin("internal", manifest()).also { store.tile(it, 12, 2163, 1308, data) }
        val payload = { area: String? -> store.read(12, 2163, 1308, area)!!.copyOfRange(MapStore.HEADER, MapStore.HEADER + 8) }
        // With no id, the newest complete area that covers the tile wins. Once it is deleted, the
        // first area, which has no limits, answers instead.
        assertArrayEquals(data, payload(null))
        store.delete(newest)
        assertArrayEquals(other, payload(null))
        // Named by id, zoomed and away still return their own tile, even though their limits leave
        // it out.
        listOf(zoomed, away).forEach { assertArrayEquals(data, payload(it)) }
        // An area that is not finished reads as null, even when named.
        assertNull(store.read(12, 2163, 1308, open))
    }

    @Test fun foldersWithoutReadableAreaJsonSkipped() {
        val id = saved()
        File(dir, "internal/empty").mkdirs()
        File(dir, "internal/broken").mkdirs()
        File(dir, "internal/broken/area.json").writeText("{not json")
        // A second store over the same folder finds areas only from disk and leaves out the empty
        // folder and the one with broken JSON.
        val fresh = MapStore { mapOf("internal" to File(dir, "internal")) }
        assertEquals(listOf(id), ids(fresh.areas()))
    }
}
