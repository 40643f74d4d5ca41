/*
 * Wraps FFmpegKit to cancel native ffmpeg work, to read a local file's duration from ffprobe's
 * JSON output, and to merge a video file and an audio file into a content or file uri. The merge
 * first writes straight to the target through a saf: url. If that fails, it clears a temp
 * directory, merges into a temp file with one retry, and copies that file to the uri according to
 * its scheme. Each outcome is a MergeResult holding success and, on failure, an error key.
 */
package com.video.downloader.ffmpeg

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.annotation.Keep
import com.arthenica.ffmpegkit.FFmpegKitConfig
import unnamed.AnalyticsHelper
import unnamed.ExitCode
import unnamed.MediaInfoParser
import unnamed.MergeResult
import unnamed.MergeUtils
import unnamed.ProbeSession
import unnamed.SafUrl
import java.io.File
import java.io.FileInputStream
import java.util.Date
import java.util.StringTokenizer

@Keep
class FFmpegFeatureModuleImpl {
    fun cancel() {
        FFmpegKitConfig.nativeFFmpegCancel(0L)
    }

    /**
     * Returns the whole-second duration from ffprobe's format section, or 0 when there is no
     * parsed media information or no duration field.
     */
    fun getLocalMediaDuration(filePath: String): Long {
        val session = ProbeSession(
            arrayOf(
                "-v", "error", "-hide_banner", "-print_format", "json", "-show_format", "-show_streams",
                "-show_chapters", "-i", filePath
            ),
            5
        )
        // The session's state, start and end times and return code are set by hand around the
        // blocking native probe call.
        session.state = 2
        session.startTime = Date()
        val arguments = session.arguments
        try {
            val returnCode = FFmpegKitConfig.nativeFFprobeExecute(session.sessionId, arguments)
            session.returnCode = ExitCode(returnCode, 1)
            session.state = 4
            session.endTime = Date()
            if (returnCode == 0) {
                // Collect the probe output and parse it as media information
                val logs = session.allLogs()
                val output = StringBuilder()
                for (i in 0 until logs.size) {
                    val entry = logs[i]
                    if (entry.level == 1) {
                        output.append(entry.message)
                    }
                }
                session.mediaInformation = MediaInfoParser.parse(output.toString())
            }
        } catch (e: Exception) {
            // The exception is recorded on the session instead of thrown, so the duration lookup
            // below still runs and falls back to 0.
            session.failStackTrace = Log.getStackTraceString(e)
            session.state = 3
            session.endTime = Date()
            Log.w(
                "ffmpeg-kit",
                "Get media information execute failed: " + FFmpegKitConfig.a(arguments) + "." +
                    Log.getStackTraceString(e)
            )
        }

        val mediaInformation = session.mediaInformation
        if (mediaInformation != null) {
            val format = mediaInformation.rawJson.optJSONObject("format")
            val duration = if (format == null || !format.has("duration")) null else format.optString("duration")
            if (duration != null) {
                // The duration arrives as a decimal string; for example, "12.48" becomes 12.48 and
                // is truncated to 12.
                return duration.toDouble().toLong()
            }
        }
        return 0L
    }

    fun merge(context: Context, videoPath: String, audioPath: String, outputUri: Uri): MergeResult {

        // The output's display name sets the extension of the saf: url. A null cursor or an empty
        // result gives "unknown", while a query failure is logged and rethrown, which ends the
        // merge.
        val displayName: String = try {
            val cursor = context.contentResolver.query(outputUri, null, null, null, null)
            cursor.use {
                if (it != null && it.moveToFirst()) {
                    it.getString(it.getColumnIndex("_display_name"))
                } else {
                    "unknown"
                }
            }
        } catch (e: Throwable) {
            Log.e(
                "ffmpeg-kit",
                "Failed to get _display_name column for " + outputUri.toString() + "." +
                    Log.getStackTraceString(e)
            )
            throw e
        }

        // Register the output uri so ffmpeg can write to it through a saf: url
        val safId = FFmpegKitConfig.a.getAndIncrement()
        FFmpegKitConfig.h.put(safId, SafUrl(safId, outputUri, context.contentResolver))
        // The text after the last dot is tokenized on spaces and dots, so "clip.mp4" gives ".mp4",
        // then "mp4", and with an id of 7 the url is "saf:7.mp4". A name ending in "." yields no
        // token and falls back to "raw".
        val extension = if (displayName.lastIndexOf(".") >= 0) {
            displayName.substring(displayName.lastIndexOf("."))
        } else {
            displayName
        }
        val outputExtension = try {
            StringTokenizer(extension, " .").nextToken()
        } catch (e: Exception) {
            Log.w(
                "ffmpeg-kit",
                "Failed to extract extension from saf display name: " + displayName + "." +
                    Log.getStackTraceString(e)
            )
            "raw"
        }
        val safUrl = "saf:" + safId + "." + outputExtension

        // A zero return code means the uri already holds the merged output, so nothing else is
        // needed.
        val mergedToUri = safUrl.isNotEmpty() &&
            MergeUtils.mergeVideoAudio(videoPath, audioPath, safUrl).returnCode?.value == 0
        if (mergedToUri) {
            return MergeResult(true, null)
        }

        // Merging straight into the uri failed: merge into a temporary file and copy it over
        val tempDir = MergeUtils.getTempDir(context)
        if (tempDir != null) {
            // Bottom-up order deletes files before their directories, so each directory is empty
            // by its turn; the temp directory itself goes too, which is why mkdirs recreates it
            // below.
            val iterator = tempDir.walk(FileWalkDirection.BOTTOM_UP).iterator()
            while (iterator.hasNext()) {
                iterator.next().delete()
            }
        }

        val mergeDir = MergeUtils.getTempDir(context)
        val mergedFile: File? = if (mergeDir != null) {
            mergeDir.mkdirs()

            val mergedTempFile = MergeUtils.createTempFile(mergeDir)
            val tempMergeSession = MergeUtils.mergeVideoAudio(videoPath, audioPath, mergedTempFile.absolutePath)
            val tempReturnCode = tempMergeSession.returnCode
            // A missing or nonzero return code, or an empty output file, counts as failure; it is
            // logged, and the merge is retried once into a fresh temp file before giving up with
            // null.
            if (tempReturnCode == null || tempReturnCode.value != 0 || mergedTempFile.length() <= 0L) {
                AnalyticsHelper.logEvent(Bundle().apply {
                    putString("code", tempReturnCode?.value.toString())
                }, "merge_file_failed")

                val retryMergedTempFile = MergeUtils.createTempFile(mergeDir)
                val retryMergeSession =
                    MergeUtils.mergeVideoAudio(videoPath, audioPath, retryMergedTempFile.absolutePath)
                val retryReturnCode = retryMergeSession.returnCode
                if (retryReturnCode == null || retryReturnCode.value != 0 || retryMergedTempFile.length() <= 0L) {
                    AnalyticsHelper.logEvent(Bundle().apply {
                        putString("code", retryReturnCode?.value.toString())
                    }, "merge_file_retry_failed")
                    null
                } else {
                    retryMergedTempFile
                }
            } else {
                mergedTempFile
            }
        } else {
            null
        }

        if (mergedFile == null) {
            // This is reached when both temp attempts failed or no temp directory was available.
            return MergeResult(false, "merge_failed_result")
        }

        val scheme = outputUri.scheme
        val copied = when {
            // Content uris are written through the resolver in 1024-byte chunks; a null output
            // stream or any error gives false.
            scheme.equals(ContentResolver.SCHEME_CONTENT, true) -> {
                try {
                    context.contentResolver.openOutputStream(outputUri)?.use { output ->
                        FileInputStream(mergedFile).use { input ->
                            val buffer = ByteArray(1024)
                            while (true) {
                                val read = input.read(buffer)
                                // read returns -1 at end of stream, which ends the loop.
                                if (read <= 0) {
                                    break
                                }
                                output.write(buffer, 0, read)
                            }
                        }
                        true
                    } ?: false
                } catch (e: Throwable) {
                    false
                }
            }
            // A missing scheme is treated as a plain path; the copy overwrites any existing file,
            // and the temp file is deleted whether or not the copy worked.
            scheme.isNullOrEmpty() || scheme.equals(ContentResolver.SCHEME_FILE, true) -> {
                outputUri.path?.let {
                    val dstFile = File(it)
                    val copiedToFile = try {
                        mergedFile.copyTo(dstFile, true)
                        true
                    } catch (ignore: Throwable) {
                        false
                    }

                    try {
                        if (mergedFile.exists()) {
                            mergedFile.delete()
                        }
                    } catch (ignore: Throwable) {
                    }
                    copiedToFile
                } ?: false
            }
            else -> {
                // Any other scheme can't be copied to, so the merge is reported as failed.
                AnalyticsHelper.logEvent(null, "copy_merge_file_unknown_scheme")
                false
            }
        }

        return if (copied) {
            MergeResult(true, null)
        } else {
            MergeResult(false, "merge_failed_on_copy")
        }
    }
}
