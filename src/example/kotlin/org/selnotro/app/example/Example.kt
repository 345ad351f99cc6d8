/*
 * Walks one area through MapStore in the order the store needs: begin returns an id, tiles are
 * written under it, and finish closes it. Listing, reading and deleting are then shown for that
 * area.
 */
package org.selnotro.app.example

import java.io.File
import org.selnotro.app.api.MapStore

/** A caller's part: hands MapStore two storage roots under the folder given, then runs each job. */
fun main(args: Array<String>) {
    val dir = File(args.firstOrNull() ?: error("usage: Example FOLDER"))
    // The lambda maps each storage name to its root folder, and begin picks one of these keys.
    val store = MapStore { mapOf("internal" to File(dir, "internal"), "card" to File(dir, "card")) }
    // Two runs of 32768 cells each: 0x8000 little-endian, then the run's value.
    val payload = byteArrayOf(0, 0x80.toByte(), 1, 0, 0, 0x80.toByte(), 2, 0)

    println("storages: ${store.storages()}")
    val id = store.begin("internal", """{"name":"Harbour","latitude":54.32,"longitude":10.14,"zooms":[12],"bounds":[54.3,10.1,54.35,10.2]}""")
    println("begin: $id")
    // The tile that holds the area's own position at zoom 12, and its neighbour in the next
    // column, are the two tiles stored.
    val (x, y) = MapStore.tileOf(54.32, 10.14, 12)
    store.tile(id, 12, x, y, payload)
    store.tile(id, 12, x + 1, y, payload)
    println("tile: 12/$x/$y and 12/${x + 1}/$y")
    println("finish: ${store.finish(id)}")
    println("areas: ${store.areas()}")
    println("tiles: ${store.tiles(id)}")
    // With no area id, read searches the saved areas, and the size is the fixed header plus the 8
    // payload bytes.
    println("read: ${store.read(12, x, y)?.size} bytes (header ${MapStore.HEADER} + payload ${payload.size})")
    println("read from $id: ${store.read(12, x + 1, y, id)?.size} bytes")
    println("tileOf(54.32, 10.14, 12): ($x, $y)")
    println("validRle: ${MapStore.validRle(payload)}, of 3 bytes: ${MapStore.validRle(byteArrayOf(0, 0, 1))}")
    store.delete(id)
    println("delete: areas now ${store.areas()}, read ${store.read(12, x, y)}")
}
