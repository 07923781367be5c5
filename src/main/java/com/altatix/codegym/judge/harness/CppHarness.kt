/*
 * Generates C++ source for a method-shaped task: a starter Solution class and a full program that
 * runs it. Both use type, so the starter's declared types match the ones the decoders produce.
 * wrap puts the learner's code first, then a fixed JSON driver, then the per-parameter locals and
 * the call, so Solution is declared before main uses it. The program reads one JSON value per
 * non-blank stdin line and prints the answer as one JSON line.
 */
package com.altatix.codegym.judge.harness

import com.altatix.codegym.judge.Signature

object CppHarness : Harness {
    /**
     * Array types become vector<...> around the mapped element, applied again for each nesting
     * level. Base names map one to one except long, which becomes long long. Any unlisted base
     * name falls back to string.
     */
    fun type(t: String): String =
        if (Signature.depth(t) > 0) "vector<${type(Signature.element(t))}>"
        else when (Signature.base(t)) {
            "int" -> "int"
            "long" -> "long long"
            "double" -> "double"
            "bool" -> "bool"
            "char" -> "char"
            else -> "string"
        }

    /**
     * Arrays go by non-const reference, so the method may change them without a copy. This binds
     * because wrap always passes the named locals a0, a1 and so on, never temporaries.
     */
    private fun param(t: String, name: String): String =
        if (Signature.depth(t) > 0) "${type(t)}& $name" else "${type(t)} $name"

    /**
     * The method is public inside class Solution and has an empty body line, in the shape the
     * wrapper's call expects.
     */
    override fun starter(signature: Signature): String {
        val params = signature.params.joinToString(", ") { param(it.type, it.name) }
        return "class Solution {\npublic:\n" +
            "    ${type(signature.returns)} ${signature.method}($params) {\n" +
            "        \n" +
            "    }\n" +
            "};\n"
    }

    /**
     * Builds one C++ file in this order: includes, learner code, driver, locals, call. The answer
     * is printed by the gym_write overload that matches the method's return type, followed by a
     * newline.
     */
    override fun wrap(code: String, signature: Signature): Wrapped {
        // Declares a<i> for each parameter, decoded by gym_from for its C++ type from args[i], the
        // value parsed from the i-th non-blank input line.
        val args = signature.params.mapIndexed { i, p ->
            "  ${type(p.type)} a$i = gym_from<${type(p.type)}>::get(args[$i]);"
        }.joinToString("\n")
        // Joins the local names into the argument list; two parameters give a0, a1.
        val call = signature.params.indices.joinToString(", ") { "a$it" }

        val driver = """
            struct GymJson {
              int kind = 0; // 0 number, 1 string, 2 bool, 3 array, 4 null
              long long integer = 0; double real = 0; bool whole = true; string text; bool truth = false; vector<GymJson> items;
            };
            // A unicode escape (a surrogate pair joined) goes into the string as UTF-8.
            static void gym_utf8(string& t, const string& s, size_t& p) {
              unsigned long u = stoul(s.substr(p, 4), nullptr, 16); p += 4;
              if (u >= 0xD800 && u < 0xDC00 && s.compare(p, 2, "\\u") == 0) { u = 0x10000 + ((u - 0xD800) << 10) + (stoul(s.substr(p + 2, 4), nullptr, 16) - 0xDC00); p += 6; }
              if (u < 0x80) t += (char) u;
              else if (u < 0x800) { t += (char) (0xC0 | u >> 6); t += (char) (0x80 | (u & 0x3F)); }
              else if (u < 0x10000) { t += (char) (0xE0 | u >> 12); t += (char) (0x80 | (u >> 6 & 0x3F)); t += (char) (0x80 | (u & 0x3F)); }
              else { t += (char) (0xF0 | u >> 18); t += (char) (0x80 | (u >> 12 & 0x3F)); t += (char) (0x80 | (u >> 6 & 0x3F)); t += (char) (0x80 | (u & 0x3F)); }
            }
            static GymJson gym_read(const string& s, size_t& p) {
              while (p < s.size() && isspace((unsigned char) s[p])) p++;
              GymJson j;
              if (s[p] == '[') {
                j.kind = 3; p++;
                while (p < s.size() && isspace((unsigned char) s[p])) p++;
                if (s[p] == ']') { p++; return j; }
                while (true) { j.items.push_back(gym_read(s, p)); while (isspace((unsigned char) s[p])) p++; if (s[p++] == ']') return j; }
              }
              if (s[p] == '"') {
                j.kind = 1; p++;
                while (s[p] != '"') { char d = s[p++]; if (d == '\\') { char e = s[p++]; if (e == 'u') gym_utf8(j.text, s, p); else j.text += e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e; } else j.text += d; }
                p++; return j;
              }
              if (s.compare(p, 4, "true") == 0) { j.kind = 2; j.truth = true; p += 4; return j; }
              if (s.compare(p, 5, "false") == 0) { j.kind = 2; p += 5; return j; }
              if (s.compare(p, 4, "null") == 0) { j.kind = 4; p += 4; return j; }
              size_t from = p;
              while (p < s.size() && string("+-0123456789.eE").find(s[p]) != string::npos) p++;
              string n = s.substr(from, p - from);
              j.whole = n.find_first_of(".eE") == string::npos;
              if (j.whole) j.integer = stoll(n); else j.real = stod(n);
              return j;
            }
            template <class T> struct gym_from;
            template <> struct gym_from<int> { static int get(const GymJson& j) { return (int) j.integer; } };
            template <> struct gym_from<long long> { static long long get(const GymJson& j) { return j.integer; } };
            template <> struct gym_from<double> { static double get(const GymJson& j) { return j.whole ? (double) j.integer : j.real; } };
            template <> struct gym_from<bool> { static bool get(const GymJson& j) { return j.truth; } };
            template <> struct gym_from<char> { static char get(const GymJson& j) { return j.text.empty() ? '\0' : j.text[0]; } };
            template <> struct gym_from<string> { static string get(const GymJson& j) { return j.text; } };
            template <class T> struct gym_from<vector<T>> { static vector<T> get(const GymJson& j) { vector<T> v; for (auto& e : j.items) v.push_back(gym_from<T>::get(e)); return v; } };
            static void gym_write(ostream& o, int v) { o << v; }
            static void gym_write(ostream& o, long long v) { o << v; }
            static void gym_write(ostream& o, double v) { o << setprecision(17) << v; }
            static void gym_write(ostream& o, bool v) { o << (v ? "true" : "false"); }
            static void gym_write(ostream& o, const string& v) { o << '"'; for (char c : v) { if (c == '"' || c == '\\') o << '\\' << c; else if (c == '\n') o << "\\n"; else if ((unsigned char) c < 0x20) { char u[7]; snprintf(u, sizeof u, "\\u%04x", c); o << u; } else o << c; } o << '"'; }
            static void gym_write(ostream& o, char v) { gym_write(o, string(1, v)); }
            template <class T> static void gym_write(ostream& o, const vector<T>& v) { o << '['; for (size_t i = 0; i < v.size(); i++) { if (i) o << ','; gym_write(o, (T) v[i]); } o << ']'; }
            int main() {
              ios::sync_with_stdio(false);
              vector<GymJson> args;
              string line;
              while (getline(cin, line)) { if (line.find_first_not_of(" \t\r") == string::npos) continue; size_t p = 0; args.push_back(gym_read(line, p)); }
        """.trimIndent()

        // The #line directive makes compiler messages count lines from the start of the learner's code.
        return Wrapped(
            "#include <bits/stdc++.h>\nusing namespace std;\n#line 1 \"main.cpp\"\n" + code + "\n\n" + driver + "\n" +
                args + "\n  auto answer = Solution().${signature.method}($call);\n  gym_write(cout, answer);\n  cout << '\\n';\n  return 0;\n}\n"
        )
    }
}
