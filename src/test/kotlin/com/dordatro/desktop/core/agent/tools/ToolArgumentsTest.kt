/*
 * Checks ToolArguments.parse against one ToolSchema built with the obj builder: typed reads, the
 * full error list carried by ToolArgumentException, count lowering, and dropping bad rows. The
 * errors helper flattens each error to "code@path", so every assertion checks both the order of
 * errors and their JSON path, with "$" for the root and "$.name" for a field.
 */
package com.dordatro.desktop.core.agent.tools

import kotlin.test.Test
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ToolArgumentsTest {
    /**
     * The limits the tests hit are: page 1..100; maxUnits 1..200, whose trailing true is what lets
     * it be lowered; heading at most 10 characters; units at most 2 items. Only source and target
     * are required.
     */
    private val schema = ToolSchema.obj {
        handle("source", "A source handle")
        enum("target", listOf("WHOLE", "PAGE"), "What to read")
        integer("page", "Page", 1, 100)
        integer("maxUnits", "Units per page", 1, 200, true)
        string("heading", "Heading", 10)
        array("units", ToolSchema.Str(handle = true), "Unit handles", 2)
        required("source", "target")
    }

    /**
     * maxBytes defaults to 4096, so only the TOO_LARGE case passes a smaller cap.
     */
    private fun errors(json: String, maxBytes: Int = 4096) =
        assertFailsWith<ToolArgumentException> { ToolArguments.parse(schema, json, maxBytes) }.errors
            .map { "${it.code}@${it.path}" }

    @Test
    fun `a model call parses to typed readers and a null optional counts as absent`() {
        val args = ToolArguments.parse(
            schema,
            """{"source":"src_1","target":"PAGE","page":3,"units":["u_1","u_2"],"heading":null}""",
            4096,
        )
        assertEquals("src_1", args.requireString("source"))
        assertEquals(3, args.int("page"))
        assertEquals(listOf("u_1", "u_2"), args.strings("units"))
        // heading was sent as JSON null and reads as absent, the same as maxUnits, which was not
        // sent at all.
        assertNull(args.string("heading"))
        assertNull(args.int("maxUnits"))
        assertTrue(args.limited.isEmpty())
    }

    @Test
    fun `every schema breach is reported with its code and path`() {
        // All breaches come back together instead of stopping at the first one. The unknown field
        // is listed before the missing required fields.
        assertEquals(
            listOf("UNKNOWN_FIELD@$.extra", "MISSING_FIELD@$.source", "MISSING_FIELD@$.target"),
            errors("""{"extra":1}"""),
        )
        // One error per field: "a b" fails the handle check, "ALL" is not in the enum, "3" is a
        // string rather than an integer, the heading is longer than 10, and three units exceed the
        // limit of 2.
        assertEquals(
            listOf(
                "INVALID_HANDLE@$.source", "NOT_IN_ENUM@$.target", "WRONG_TYPE@$.page",
                "TOO_LONG@$.heading", "TOO_MANY_ITEMS@$.units",
            ),
            errors("""{"source":"a b","target":"ALL","page":"3","heading":"far too long heading","units":["u_1","u_2","u_3"]}"""),
        )
        assertEquals(listOf("OUT_OF_RANGE@$.page"), errors("""{"source":"src_1","target":"PAGE","page":0}"""))
        assertEquals(listOf("NOT_AN_OBJECT@$"), errors("""["src_1"]"""))
        // Truncated JSON is reported as NOT_AN_OBJECT at the root, the same as the array above.
        assertEquals(listOf("NOT_AN_OBJECT@$"), errors("""{"source":"""))
        // The payload is 34 bytes, over the cap of 10, so it is rejected by size alone even though
        // it would otherwise be valid.
        assertEquals(listOf("TOO_LARGE@$"), errors("""{"source":"src_1","target":"PAGE"}""", maxBytes = 10))
    }

    @Test
    fun `an over-large count is lowered only when counts may be lowered`() {
        val json = """{"source":"src_1","target":"WHOLE","maxUnits":500}"""
        assertEquals(listOf("OUT_OF_RANGE@$.maxUnits"), errors(json))
        // With lowerCounts, 500 is clamped to the upper bound 200, and limited records the field
        // with its new value.
        val lowered = ToolArguments.parse(schema, json, 4096, lowerCounts = true)
        assertEquals(200, lowered.int("maxUnits"))
        assertEquals(mapOf("maxUnits" to 200), lowered.limited)
        // An item without atMost is never lowered.
        assertFailsWith<ToolArgumentException> {
            ToolArguments.parse(schema, """{"source":"src_1","target":"PAGE","page":500}""", 4096, lowerCounts = true)
        }
    }

    @Test
    fun `bad rows are dropped only when every error lies in a row`() {
        // Each row is an object whose id may be at most 4 characters, so "toolong" (7) is the one
        // bad row.
        val rows = ToolSchema.obj {
            array("rows", ToolSchema.obj { string("id", "Row id", 4); required("id") }, "Rows", 8)
            string("batchId", "Batch", 8)
            required("rows")
        }
        val raw = """{"rows":[{"id":"r1"},{"id":"toolong"},{"id":"r3"}],"batchId":"b1"}"""
        val failure = assertFailsWith<ToolArgumentException> { ToolArguments.parse(rows, raw, 4096) }
        // parseWithoutBadRows takes the strict parse's failure and keeps only the rows its errors
        // do not point at. Here the second row is dropped, and r1 and r3 remain in raw.
        val salvaged = ToolArguments.parseWithoutBadRows(rows, raw, 4096, "rows", failure)
        assertEquals(listOf("r1", "r3"), salvaged!!.raw.getValue("rows").jsonArray.map { it.jsonObject.getValue("id").jsonPrimitive.content })
        // An error outside the rows cannot be salvaged.
        val outside = """{"rows":[{"id":"r1"}],"batchId":"far too long"}"""
        val other = assertFailsWith<ToolArgumentException> { ToolArguments.parse(rows, outside, 4096) }
        // batchId "far too long" is over 8 characters, an error outside rows, so salvage returns
        // null.
        assertNull(ToolArguments.parseWithoutBadRows(rows, outside, 4096, "rows", other))
    }
}
