/*
 * Starts the local server at the app's content API address, then runs a SQL file on the app
 * database one statement at a time.
 */
package app

import java.io.File
import stubserver.StubServer

/** Starts the stand-in server at the app's settings and loads a SQL content file (the sample's by default). */
fun NewsApplication.loadContent(file: File = File("stubs/sample/content.sql")) {
    StubServer.start(flavorConfig.contentApiUrl(), File("stubs/sample"))
    // Only a semicolon that ends a line splits statements, so "a; b" on one line stays a single
    // statement; lines starting with -- are dropped first.
    val statements = file.readLines().filterNot { it.startsWith("--") }.joinToString("\n").split(";\n")
    statements.filter { it.isNotBlank() }.forEach(dbHelper.writableDatabase::execSQL)
}
