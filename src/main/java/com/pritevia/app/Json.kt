package com.pritevia.app

/**
 * Hand-rolled JSON for the stores and the cloud mapping (no library). Objects read as
 * LinkedHashMap (key order kept), arrays as List, whole numbers as Long, others as Double.
 */
object Json {

    /** The JSON object in [text], or null when it is not valid JSON or not an object. */
    @Suppress("UNCHECKED_CAST")
    fun obj(text: String): Map<String, Any?>? = runCatching {
        val p = Parser(text)
        val v = p.value()
        p.skipWs()
        if (p.i != text.length) null else v as? Map<String, Any?>
    }.getOrNull()

    /** [any] as a string-keyed map (non-string keys dropped); empty when it is not a map. */
    fun strMap(any: Any?): Map<String, Any?> {
        val m = any as? Map<*, *> ?: return emptyMap()
        val out = LinkedHashMap<String, Any?>()
        for ((k, v) in m) if (k is String) out[k] = v
        return out
    }

    /** Serialise maps, lists, strings, numbers, booleans and null. */
    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(v: Any?, sb: StringBuilder) {
        when (v) {
            null -> sb.append("null")
            is String -> sb.append(esc(v))
            is Boolean, is Int, is Long, is Short, is Byte -> sb.append(v.toString())
            is Number -> v.toDouble().let { sb.append(if (it.isFinite()) it.toString() else "null") }
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                for ((k, x) in v) {
                    if (!first) sb.append(',')
                    first = false
                    sb.append(esc(k.toString())).append(':')
                    write(x, sb)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { i, x -> if (i > 0) sb.append(','); write(x, sb) }
                sb.append(']')
            }
            else -> sb.append(esc(v.toString()))
        }
    }

    /** [s] as a quoted JSON string. */
    fun esc(s: String): String {
        val sb = StringBuilder(s.length + 2).append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append(String.format("\\u%04x", c.code))
            else -> sb.append(c)
        }
        return sb.append('"').toString()
    }

    /** The literal null for null, else [esc]. */
    fun escNull(s: String?): String = if (s == null) "null" else esc(s)

    private class Parser(val s: String) {
        var i = 0

        fun skipWs() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun value(): Any? {
            skipWs()
            return when (s[i]) {
                '{' -> {
                    i++
                    val m = LinkedHashMap<String, Any?>()
                    skipWs()
                    if (s[i] == '}') { i++; return m }
                    while (true) {
                        skipWs()
                        val k = string()
                        skipWs()
                        expect(':')
                        m[k] = value()
                        skipWs()
                        if (s[i] == ',') i++ else { expect('}'); return m }
                    }
                }
                '[' -> {
                    i++
                    val l = ArrayList<Any?>()
                    skipWs()
                    if (s[i] == ']') { i++; return l }
                    while (true) {
                        l.add(value())
                        skipWs()
                        if (s[i] == ',') i++ else { expect(']'); return l }
                    }
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun expect(c: Char) { require(s[i] == c) { "expected $c at $i" }; i++ }

        fun word(w: String, v: Any?): Any? { require(s.startsWith(w, i)); i += w.length; return v }

        fun number(): Any {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val t = s.substring(start, i)
            return t.toLongOrNull() ?: t.toDouble()
        }

        fun string(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        val e = s[i++]
                        when (e) {
                            'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                            'b' -> sb.append('\b'); 'f' -> sb.append('\u000c')
                            'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                            else -> sb.append(e)
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }
    }
}
