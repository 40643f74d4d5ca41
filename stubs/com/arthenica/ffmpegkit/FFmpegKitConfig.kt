// Stand-in for ffmpeg-kit's FFmpegKitConfig: runs Debian's /usr/bin/ffmpeg and /usr/bin/ffprobe as processes.
package com.arthenica.ffmpegkit

import unnamed.LogEntry
import unnamed.ProbeSession
import unnamed.SafUrl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object FFmpegKitConfig {
    /** The next saf id. */
    @JvmField
    val a = AtomicInteger(1)

    /** The registered saf urls by id. */
    @JvmField
    val h: MutableMap<Int, SafUrl> = ConcurrentHashMap()

    private val running: MutableMap<Long, Process> = ConcurrentHashMap()

    @JvmStatic
    fun a(args: Array<String>): String = args.joinToString(" ")

    /** Runs ffmpeg; a "saf:<id>.<ext>" argument becomes its uri's file path, or the run fails. */
    @JvmStatic
    fun nativeFFmpegExecute(sessionId: Long, args: Array<String>): Int {
        val resolved = args.map { arg ->
            if (!arg.startsWith("saf:")) arg
            else h[arg.substring(4).substringBefore('.').toIntOrNull()]?.uri?.takeIf { it.scheme == "file" }?.path
                ?: return 1.also { ProbeSession.sessions.remove(sessionId) }
        }
        return run(sessionId, listOf("/usr/bin/ffmpeg", "-nostdin", "-v", "error") + resolved)
    }

    /** Runs ffprobe; its output reaches the session as one level 1 log entry. */
    @JvmStatic
    fun nativeFFprobeExecute(sessionId: Long, args: Array<String>): Int = run(sessionId, listOf("/usr/bin/ffprobe") + args)

    /** Stops the session's process, or every one for id 0. */
    @JvmStatic
    fun nativeFFmpegCancel(sessionId: Long) {
        (if (sessionId == 0L) running.values else listOfNotNull(running[sessionId])).forEach { it.destroy() }
    }

    private fun run(sessionId: Long, command: List<String>): Int {
        try {
            val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            running[sessionId] = process
            val output = process.inputStream.bufferedReader().readText()
            ProbeSession.sessions[sessionId]?.logs?.add(LogEntry(1, output))
            return process.waitFor()
        } finally {
            running.remove(sessionId)
            ProbeSession.sessions.remove(sessionId)
        }
    }
}
