// The host's part, and no more: opens a folder as the workspace, wires the gym and its coach, and
// runs one call a line from standard input, printing each answer as one line of JSON.
package com.altatix.codegym.example

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.client.Json
import com.altatix.codegym.DefaultGymManager
import com.altatix.codegym.GymManager
import com.altatix.codegym.coach.GymCoachAgent
import com.altatix.codegym.problem.DraftRefused
import com.altatix.codegym.problem.ProblemDraft
import com.altatix.codegym.wire.CodeRequest
import com.altatix.codegym.wire.NewRepRequest
import com.altatix.codegym.wire.PasteRequest
import com.altatix.codegym.wire.RunRequest
import com.altatix.codegym.wire.SamplesRequest
import com.altatix.codegym.wire.SubmitRequest
import com.altatix.codegym.wire.ThinkRequest
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** `folder` is the folder to practise on; `data` keeps the gym's database. */
fun main(args: Array<String>): Unit = runBlocking<Unit> {
    // With no argument the current directory is the workspace. The path is made absolute and
    // normalized before the workspace gets it.
    val folder = Path.of(args.getOrElse(0) { "." }).toAbsolutePath().normalize()
    // With no second argument the database lives in `.codegym` under the user's home.
    val data = Path.of(args.getOrElse(1) { System.getProperty("user.home") + "/.codegym" }).toAbsolutePath()
    val gym = DefaultGymManager.create(data, WorkspaceManager(folder))
    val coach = GymCoachAgent { gym }
    // The host's screens show judge progress and problem changes as they come.
    launch(Dispatchers.Default) { gym.judging.collect { println("judging " + Json.mapper.writeValueAsString(it)) } }
    launch(Dispatchers.Default) { gym.revisions.collect { println("revision $it") } }
    while (true) {
        // The blocking read runs on the IO dispatcher so it does not hold `runBlocking`'s thread.
        // Null at end of input ends the loop.
        val line = withContext(Dispatchers.IO) { readlnOrNull() } ?: break
        // Blank lines and lines starting with `#` are skipped, so a script of calls can carry
        // comments.
        if (line.isBlank() || line.startsWith("#")) continue
        val answer = try {
            call(gym, coach, line.trim())
        } catch (e: WorkspaceException) {
            "error ${e.status}: ${e.message}"
        } catch (e: DraftRefused) {
            "refused: ${e.message}"
        } catch (e: ToolFailure) {
            "tool failure: ${e.message} Next: ${e.next}"
        } catch (e: Exception) {
            "error: $e"
        }
        println(answer)
    }
    // `runBlocking` waits for its children, and the two collectors run for as long as their flows
    // do. Exiting here ends the process without waiting for them.
    exitProcess(0)
}

/** One call: the member's name, then the id where it takes one, then its request as JSON. */
private suspend fun call(gym: GymManager, coach: GymCoachAgent, line: String): String {
    // With `limit = 3` the JSON body stays one piece even when it holds spaces: `think r1 {"text":
    // "a b"}` gives `think`, `r1` and `{"text": "a b"}`.
    val words = line.split(Regex("\\s+"), limit = 3)
    val member = words[0]
    val id = words.getOrElse(1) { "" }
    val rest = words.getOrElse(2) { "" }
    // A blank body reads as `{}`, so a request whose fields all have defaults can be sent with no
    // body.
    fun <T> body(text: String, type: Class<T>): T = Json.mapper.readValue(text.ifBlank { "{}" }, type)
    // Calls that take no id read everything after the member's name as their body. With no space
    // this is empty.
    val all = line.substringAfter(' ', "")
    val answer: Any = when (member) {
        "overview" -> gym.overview()
        "workout" -> gym.workout()
        "start" -> gym.start(body(all, NewRepRequest::class.java))
        "rep" -> gym.rep(id)
        "think" -> gym.think(id, body(rest, ThinkRequest::class.java))
        "hint" -> gym.hint(id)
        "check" -> gym.check(id, body(rest, CodeRequest::class.java).code)
        "tests" -> gym.tests(id, body(rest, CodeRequest::class.java).code)
        "submit" -> gym.submit(id, body(rest, SubmitRequest::class.java))
        "giveUp" -> gym.giveUp(id)
        "problems" -> gym.problems()
        "paste" -> gym.paste(body(all, PasteRequest::class.java))
        "problem" -> gym.problem(id)
        "deleteProblem" -> gym.deleteProblem(id).let { mapOf("deleted" to id) }
        "buildProblem" -> gym.buildProblem(id, body(rest, ProblemDraft::class.java))
        "startProblem" -> gym.startProblem(id)
        "runExamples" -> gym.runExamples(id, body(rest, RunRequest::class.java))
        "editExamples" -> gym.editExamples(id, body(rest, SamplesRequest::class.java))
        "problemTests" -> gym.problemTests(id)
        "addSolution" -> Json.mapper.readTree(rest).let {
            gym.addSolution(id, it.get("language").asString(), it.get("code").asString())
        }
        "submissions" -> gym.submissions(id)
        "coach" -> gym.coach()
        "stats" -> gym.stats(id.toIntOrNull() ?: 30)
        "history" -> gym.history(id.toIntOrNull() ?: 50)
        "tool" -> {
            // Tools answer in their own text, not JSON. An unknown tool name gives an error line
            // instead of an exception.
            val tool = coach.tools.find(id) ?: return "error: no tool $id"
            return tool.call(Json.mapper.readTree(rest.ifBlank { "{}" }), ToolContext(coach.id)).text
        }
        else -> return "error: no call $member"
    }
    // Every other answer is written as one line of JSON.
    return Json.mapper.writeValueAsString(answer)
}
