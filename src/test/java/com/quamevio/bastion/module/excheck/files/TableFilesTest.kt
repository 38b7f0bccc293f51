/*
 * Tests TableFiles and Json. A table is written to a content Uri and read back in both JSON and
 * text form, text with faulty lines is read, and Json reading and writing is checked. Robolectric
 * supplies the application and a shadow content resolver. Bytes written to a registered output
 * stream are registered again as the input stream for the same Uri, so read sees exactly what
 * write produced. The first test persists rows through TableEditor, so MainScreenSetup.forget runs
 * after each test.
 */
package com.quamevio.bastion.module.excheck.files

import android.net.Uri
import com.quamevio.bastion.module.excheck.MainScreenSetup
import com.quamevio.bastion.module.excheck.table.Access
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.TableEditor
import com.quamevio.bastion.module.excheck.table.TableSettings
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TableFilesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun forget() = MainScreenSetup.forget()

    @Test
    fun exportedTableReadsBackAsJsonAndAsText() = runBlocking {
        val editor = TableEditor.own(app)
        editor.save(Access.EDITOR, "🍎", "apple")
        editor.save(Access.EDITOR, "ALPHA", "first = \"one\"")
        editor.changeSettings(Access.EDITOR, TableSettings("/", ".", "_"))
        editor.setLinks(Access.EDITOR, "word:alpha", listOf(LinkRef("document", "d1")))
        val table = editor.snapshot()
        val resolver = shadowOf(app.contentResolver)
        // The same snapshot goes through both formats: true writes JSON, false writes the text
        // form.
        for (json in listOf(true, false)) {
            val uri = Uri.parse("content://files/table-$json")
            val out = ByteArrayOutputStream()
            resolver.registerOutputStream(uri, out)
            // write answers null on success and a message string on failure, as the broken-stream
            // case below shows.
            assertNull(TableFiles.write(app, uri, table, TableFiles.Kind.EXCHECK, json))
            // The captured bytes become the input for the same Uri, so the read-back tests the
            // exact output rather than the editor's state.
            resolver.registerInputStream(uri, ByteArrayInputStream(out.toByteArray()))
            val back = TableFiles.read(app, uri)!!
            assertEquals(emptyList<FileProblem>(), back.problems)
            assertEquals(table.rows.map { it.key to it.meaning }, back.rows.map { it.key to it.meaning })
            // Delimiter, both joiners and the time format all survive the round trip in either
            // format.
            assertEquals(FileSettings("/", ".", "_", table.settings.time), back.settings)
            // Only the JSON file carries the links and the update time.
            val links = if (json) listOf(LinkRef("document", "d1")) else emptyList()
            assertEquals(links, back.rows.first { it.key.text == "ALPHA" }.links)
            assertEquals(if (json) table.lastUpdated else null, back.updated)
        }
        val broken = Uri.parse("content://files/broken")
        // Every byte throws, so write must catch the IOException and return its user-facing
        // message instead of propagating it.
        resolver.registerOutputStream(broken, object : OutputStream() {
            override fun write(b: Int) = throw java.io.IOException("full")
        })
        assertEquals("The file could not be written.", TableFiles.write(app, broken, table, TableFiles.Kind.PLAIN, false))
    }

    @Test
    fun aFileWithProblemsKeepsItsGoodRows() {
        val file = TableFiles.read(
            "\uFEFFsetting.delimiter=\"//\"\nsetting.join_e=.\nsetting.colour=\"red\"\n🍎=apple\nno key here\n=orphan\n" +
                "🍎=pear\nAPPLE=Apple\r\nBRAVO=a=b\n",
        )
        // Only the first 🍎 row and the BRAVO row survive; a later duplicate never replaces the
        // first.
        assertEquals(listOf("🍎=apple", "BRAVO=a=b"), file.rows.map { "${it.key.text}=${it.meaning}" })
        // The rejected setting lines leave the other fields at their defaults.
        assertEquals(FileSettings(delimiter = "//"), file.settings)
        // Row problems come first, then the settings', each with its line.
        assertEquals(listOf(5, 6, 7, 8, 2, 3), file.problems.map { it.line })
        // A duplicate's message names both its own line and the line of the row that was kept.
        assertEquals("Line 7: 🍎 was already on line 4; the first is kept.", file.problems[2].toString())
        assertEquals(TableFile.Format.TEXT, file.format)
        // Text starting with "{" after spaces is still taken as JSON, so broken JSON yields no
        // rows rather than being parsed as text.
        val broken = TableFiles.read("  {\"mappings\": [}")
        assertEquals(TableFile.Format.PLAIN_JSON to emptyList<FileRow>(), broken.format to broken.rows)
        // A JSON parse failure has no single line, so its problem carries a null line.
        assertEquals(listOf<Int?>(null), broken.problems.map { it.line })
        assertEquals("The file is JSON, but not a table.", TableFiles.read("{\"a\": 1}").problems.single().reason)
    }

    @Test
    fun jsonKeepsOrderNumbersAndEmoji() {
        val text = """{"b":[1,-2.5,true,null,"\ud83c\udf4e\n"],"a":{}}"""
        val value = Json.read(text) as Map<*, *>
        assertEquals(listOf("b", "a"), value.keys.toList())
        assertEquals(listOf(1L, -2.5, true, null, "🍎\n"), value["b"])
        assertEquals("""{"b":[1,-2.5,true,null,"🍎\n"],"a":{}}""", Json.write(value))
        // Trailing comma, trailing content, missing colon and an unterminated string each throw
        // Json.Malformed rather than yielding a partial value.
        listOf("[1,]", "{} x", "{\"a\" 1}", "\"open").forEach { assertThrows(Json.Malformed::class.java) { Json.read(it) } }
    }
}
