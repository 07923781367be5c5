// Stand-in for the host program's evaluator: runs one Python function of the folder under python3
// with a line tracer (sys.settrace) and a time limit, and reports the lines that ran with the values
// they read or set, and what the call returned or threw. Other languages are not supported.
package com.altatix.walkthrough.eval

import com.altatix.client.Json
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.EvalOutcome
import com.altatix.client.response.EvalSlot
import com.altatix.client.response.EvalStep
import com.altatix.client.response.NamedValue
import com.altatix.client.response.WalkEvalResponse
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.FolderIndex
import kotlin.time.Duration.Companion.seconds
import tools.jackson.databind.JsonNode

class Evaluator(private val index: CodeIndex) {

    /** Null when the function cannot be found or python3 cannot be started. */
    fun evaluate(request: WalkEvalRequest): WalkEvalResponse? {
        val (file, name, _) = FolderIndex.parts(request.symbolId) ?: return null
        if (FolderIndex.languageOf(file) != "python") return WalkEvalResponse(supported = false)
        val source = runCatching { String(index.file(file)) }.getOrNull() ?: return null
        val root = index.root?.toAbsolutePath() ?: return null
        val path = root.resolve(file)
        val payload = mapOf(
            "source" to source,
            "path" to path.toString(),
            "paths" to listOf(path.parent.toString(), root.toString()),
            "name" to name,
            "inputs" to request.inputs.map { listOf(it.name, it.value) },
        )
        val answer = try {
            PROCESSES.runBlocking(
                ProcessSpec(listOf("python3", "-c", TRACER), root),
                TIME_LIMIT,
                Json.mapper.writeValueAsString(payload),
            )
        } catch (e: ProcessFailure.TimedOut) {
            return WalkEvalResponse(supported = true, outcome = EvalOutcome("stopped", null))
        } catch (e: ProcessFailure.NotStarted) {
            return null
        }
        val json = runCatching { Json.mapper.readTree(answer.output.trim().lines().last()) }.getOrNull() ?: return null
        val slots = json.get("slots")?.values()?.map { EvalSlot(it.get("path").asString(), it.get("type").asString()) }.orEmpty()
        if (!json.get("supported").asBoolean()) return WalkEvalResponse(supported = false, slots = slots)
        val outcome = json.get("outcome")?.takeIf { it.isObject }?.let {
            EvalOutcome(it.get("kind").asString(), it.get("value")?.takeIf { v -> v.isString }?.asString())
        }
        val kinds = runCatching { index.structure(request.symbolId) }.getOrNull()?.blocks.orEmpty()
            .sortedBy { it.kind == "call" }.groupBy { it.line }.mapValues { it.value.first().kind }
        val lines = source.lines()
        val steps = json.get("steps")?.values()?.map { step(it, kinds, lines) }.orEmpty()
        return WalkEvalResponse(supported = true, slots = slots, outcome = outcome, steps = steps)
    }

    /** An assignment shows the values it set; any other line, the values it read. */
    private fun step(node: JsonNode, kinds: Map<Int, String>, lines: List<String>): EvalStep {
        val line = node.get("line").asInt()
        val kind = kinds[line] ?: "statement"
        val before = node.get("before").properties().associate { it.key to it.value.asString() }
        val after = node.get("after")?.properties()?.associate { it.key to it.value.asString() }.orEmpty()
        val values = if (kind == "assign") {
            after.filter { (name, value) -> before[name] != value }.map { NamedValue(it.key, it.value) }
        } else {
            NAME.findAll(lines.getOrElse(line - 1) { "" }).map { it.value }.distinct()
                .mapNotNull { name -> before[name]?.let { NamedValue(name, it) } }.toList()
        }
        return EvalStep(line, "ran", kind, values)
    }

    companion object {
        private val PROCESSES = LocalProcesses(4_000_000)
        private val TIME_LIMIT = 5.seconds
        private val NAME = Regex("[A-Za-z_][A-Za-z0-9_]*")

        /** Reads the request on stdin and prints one line of JSON: slots, outcome and steps. */
        private val TRACER = """
            import ast, inspect, io, json, sys
            req = json.loads(sys.stdin.read())
            real = sys.stdout
            sys.stdout = io.StringIO()
            sys.path[:0] = req["paths"]
            out = {"supported": True, "slots": []}
            class Stop(BaseException):
                pass
            def shown(value):
                text = repr(value)
                return text if len(text) <= 60 else text[:59] + "\u2026"
            try:
                space = {"__name__": "__codegym__", "__file__": req["path"]}
                exec(compile(req["source"], req["path"], "exec"), space)
                fn = space[req["name"]]
                params = [p for p in inspect.signature(fn).parameters.values() if p.kind not in (p.VAR_POSITIONAL, p.VAR_KEYWORD)]
            except BaseException as e:
                out["supported"] = False
                out["error"] = type(e).__name__ + ": " + str(e)
            if out["supported"]:
                def annotation(p):
                    a = p.annotation
                    return "" if a is p.empty else a if isinstance(a, str) else getattr(a, "__name__", str(a))
                out["slots"] = [{"path": p.name, "type": annotation(p)} for p in params]
            if out["supported"] and (req["inputs"] or not params):
                code = fn.__code__
                # A statement written over several lines runs as its first line.
                owner = {}
                def claim(node):
                    for child in ast.iter_child_nodes(node):
                        if isinstance(child, ast.stmt):
                            body = getattr(child, "body", None)
                            end = body[0].lineno - 1 if isinstance(body, list) and body else child.end_lineno
                            for n in range(child.lineno, end + 1):
                                owner[n] = child.lineno
                        claim(child)
                claim(ast.parse(req["source"]))
                steps, seen, open_steps, count = [], set(), {}, [0]
                def snapshot(frame):
                    return {k: shown(v) for k, v in frame.f_locals.items()}
                def local(frame, event, arg):
                    key = id(frame)
                    line = owner.get(frame.f_lineno, frame.f_lineno)
                    if event == "line" and key in open_steps and open_steps[key]["line"] == line:
                        return local
                    if event in ("line", "return") and key in open_steps:
                        open_steps.pop(key)["after"] = snapshot(frame)
                    if event == "line":
                        count[0] += 1
                        if count[0] > 200000:
                            raise Stop()
                        step = {"line": line, "before": snapshot(frame)}
                        if len(steps) < 300 or line not in seen:
                            steps.append(step)
                        seen.add(line)
                        open_steps[key] = step
                    return local
                def calls(frame, event, arg):
                    return local if frame.f_code is code else None
                try:
                    args = {name: ast.literal_eval(value) for name, value in req["inputs"]}
                    sys.settrace(calls)
                    try:
                        value = fn(**args)
                    finally:
                        sys.settrace(None)
                    out["outcome"] = {"kind": "returned", "value": repr(value)}
                except Stop:
                    out["outcome"] = {"kind": "stopped", "value": None}
                except BaseException as e:
                    out["outcome"] = {"kind": "threw", "value": type(e).__name__ + ": " + str(e)}
                out["steps"] = steps
            real.write("\n" + json.dumps(out) + "\n")
        """.trimIndent()
    }
}
