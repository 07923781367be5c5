/*
 * Generates Java source for a method-shaped task: a starter Solution class and a one-file program
 * whose public class Main drives it. Parameter types go through type for declarations and through
 * convert, which emits expressions that turn the parser's generic values into those types. wrap
 * joins the learner's code, the opening of Main with its input loop, the locals, the call and the
 * closing helpers, and only that order compiles. Each non-blank stdin line holds one JSON
 * argument.
 */
package com.altatix.codegym.judge.harness

import com.altatix.codegym.judge.Signature

object JavaHarness : Harness {
    /**
     * Array types become element[] at each nesting level. bool maps to boolean, and any unlisted
     * base name maps to String.
     */
    fun type(t: String): String =
        if (Signature.depth(t) > 0) "${type(Signature.element(t))}[]"
        else when (Signature.base(t)) {
            "int" -> "int"
            "long" -> "long"
            "double" -> "double"
            "bool" -> "boolean"
            "char" -> "char"
            else -> "String"
        }

    override fun starter(signature: Signature): String {
        val params = signature.params.joinToString(", ") { "${type(it.type)} ${it.name}" }
        return "class Solution {\n" +
            "    public ${type(signature.returns)} ${signature.method}($params) {\n" +
            "        \n" +
            "    }\n" +
            "}\n"
    }

    /**
     * Returns Java source text, not a value: an expression that turns the parsed Object named by
     * value into type t. The parser yields Long or Double for numbers, so scalar casts go through
     * Number. For example, an int parameter at index 0 becomes ((Number) args.get(0)).intValue().
     */
    private fun convert(t: String, value: String, depth: Int = 0): String {
        if (Signature.depth(t) == 0) {
            return when (Signature.base(t)) {
                "int" -> "((Number) $value).intValue()"
                "long" -> "((Number) $value).longValue()"
                "double" -> "((Number) $value).doubleValue()"
                "bool" -> "(Boolean) $value"
                "char" -> "((String) $value).charAt(0)"
                else -> "(String) $value"
            }
        }
        val e = Signature.element(t)
        // Each nesting level gets its own lambda parameter name (x0, x1), because Java rejects a
        // lambda parameter that reuses an enclosing one's name.
        val x = "x$depth"
        // This cast is unchecked; the @SuppressWarnings on Main silences the warning.
        val list = "((java.util.List<Object>) $value)"
        // int, long and double elements use the matching primitive stream, so the result is a
        // primitive array. Java has no boolean or char streams, so those elements go through the
        // bools and chars helpers. Every other element, nested arrays included, is mapped and
        // collected with toArray(T[]::new).
        return when (e) {
            "int" -> "$list.stream().mapToInt($x -> ${convert(e, x, depth + 1)}).toArray()"
            "long" -> "$list.stream().mapToLong($x -> ${convert(e, x, depth + 1)}).toArray()"
            "double" -> "$list.stream().mapToDouble($x -> ${convert(e, x, depth + 1)}).toArray()"
            "bool" -> "Main.bools($list)"
            "char" -> "Main.chars($list)"
            else -> "$list.stream().map($x -> ${convert(e, x, depth + 1)}).toArray(${type(e)}[]::new)"
        }
    }

    override fun wrap(code: String, signature: Signature): Wrapped {
        // Declares a<i> for each parameter from args.get(i), the value read from the i-th
        // non-blank line.
        val args = signature.params.mapIndexed { i, p ->
            "    ${type(p.type)} a$i = ${convert(p.type, "args.get($i)")};"
        }.joinToString("\n")
        val call = signature.params.indices.joinToString(", ") { "a$it" }

        // driver stops inside main; args, the call to Solution and rest complete the method
        // and class in the returned text.
        val driver = """
            @SuppressWarnings("unchecked")
            public class Main {
              private static String s;
              private static int p;

              public static void main(String[] argv) throws Exception {
                s = new String(System.in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                java.util.List<Object> args = new java.util.ArrayList<>();
                for (String line : s.split("\n")) { if (!line.isBlank()) { s = line; p = 0; args.add(read()); } }
        """.trimIndent()

        // rest prints the answer, then closes main and Main. read parses recursively over the
        // static s and p. main points s at one line and resets p before each call, which works
        // because the split array was taken from the whole input first. A number with ., e or E
        // becomes Double, otherwise Long. Primitive arrays are walked through reflection, and a
        // Character prints as a one-character string.
        val rest = """
                StringBuilder out = new StringBuilder();
                write(answer, out);
                System.out.println(out);
              }

              static boolean[] bools(java.util.List<Object> l) { boolean[] a = new boolean[l.size()]; for (int i = 0; i < a.length; i++) a[i] = (Boolean) l.get(i); return a; }
              static char[] chars(java.util.List<Object> l) { char[] a = new char[l.size()]; for (int i = 0; i < a.length; i++) a[i] = ((String) l.get(i)).charAt(0); return a; }

              private static void space() { while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++; }

              private static Object read() {
                space();
                char c = s.charAt(p);
                if (c == '[') {
                  p++;
                  java.util.List<Object> list = new java.util.ArrayList<>();
                  space();
                  if (s.charAt(p) == ']') { p++; return list; }
                  while (true) { list.add(read()); space(); if (s.charAt(p++) == ']') return list; }
                }
                if (c == '"') {
                  StringBuilder b = new StringBuilder();
                  p++;
                  while (s.charAt(p) != '"') {
                    char d = s.charAt(p++);
                    if (d != '\\') { b.append(d); continue; }
                    char e = s.charAt(p++);
                    if (e == 'n') b.append('\n'); else if (e == 't') b.append('\t'); else if (e == 'r') b.append('\r'); else if (e == 'b') b.append('\b'); else if (e == 'f') b.append('\f'); else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(p, p + 4), 16)); p += 4; } else b.append(e);
                  }
                  p++;
                  return b.toString();
                }
                if (s.startsWith("true", p)) { p += 4; return Boolean.TRUE; }
                if (s.startsWith("false", p)) { p += 5; return Boolean.FALSE; }
                if (s.startsWith("null", p)) { p += 4; return null; }
                int from = p;
                while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
                String n = s.substring(from, p);
                return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.parseDouble(n) : (Object) Long.parseLong(n);
              }

              private static void write(Object o, StringBuilder out) {
                if (o == null) { out.append("null"); return; }
                if (o instanceof String || o instanceof Character) {
                  out.append('"');
                  for (char c : o.toString().toCharArray()) { if (c == '"' || c == '\\') out.append('\\').append(c); else if (c == '\n') out.append("\\n"); else if (c < ' ') out.append(String.format("\\u%04x", (int) c)); else out.append(c); }
                  out.append('"');
                  return;
                }
                if (o instanceof Iterable) { out.append('['); boolean first = true; for (Object e : (Iterable<?>) o) { if (!first) out.append(','); first = false; write(e, out); } out.append(']'); return; }
                if (o.getClass().isArray()) {
                  out.append('[');
                  int n = java.lang.reflect.Array.getLength(o);
                  for (int i = 0; i < n; i++) { if (i > 0) out.append(','); write(java.lang.reflect.Array.get(o, i), out); }
                  out.append(']');
                  return;
                }
                out.append(o);
              }
            }
        """.trimIndent()

        // Storing the result in Object boxes a primitive return, so write has one type to inspect.
        return Wrapped("$code\n\n$driver\n$args\n    Object answer = new Solution().${signature.method}($call);\n$rest\n")
    }
}
