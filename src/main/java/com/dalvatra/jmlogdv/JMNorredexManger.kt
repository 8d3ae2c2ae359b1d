/*
 * Collects app log records and hands each one to JNI functions in the jmlogdv native library,
 * which write, list, clear and archive log files. register must run first: it installs the crash
 * handler, finds the process name and pid, and starts one background thread that calls native init
 * and, only when that returns 0, becomes a looper thread whose Handler queues every later file
 * write. That thread first replays saved crash files as error records, then enqueues
 * PollTaskService and fetches the OAID. Each level method can echo to Logcat while debug is on and
 * can also copy the line to an attached socket, while upload passes native-selected files to a
 * LogUpload.
 */
package com.dalvatra.jmlogdv

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import androidx.core.app.JobIntentService
import app.norredex.device.StoragePathHelper
import app.norredex.service.OaidHelper
import com.blankj.utilcode.util.Utils
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.net.Socket
import java.util.concurrent.Executors
import java.io.FileReader
import java.lang.ref.WeakReference

class JMNorredexManger {
    private val norredexVersion = "clogdv-1.0.3"
    /**
     * Setting the flag also passes it to the native debug(Boolean), so the Logcat echo and the
     * native side switch together.
     */
    var debug: Boolean = false
        set(value) {
            field = value
            debug(value)
        }
    private var processName = ""
    private var pid = 0
    var rootPath: String? = null
        private set
    private var maxFileSize: Int = 0
    private var initSuccess = false
    private var initRunning = false
    /**
     * Stays null until native init succeeds on the background thread, and write() posts through
     * it, so records logged before that, or after a failed init, never reach a file. It is
     * volatile because that thread sets it and caller threads read it.
     */
    @Volatile
    private var localHandler: Handler? = null
    private var countMax = 0
    private var expiryDay = 0
    private var logUpload: LogUpload? = null
    internal var appId: String? = null
        private set
    internal var secretKey: String? = null
        private set

    companion object {

        const val TAG = "JM_NORREDEX"

        val instance: JMNorredexManger by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { JMNorredexManger() }

        init {
            // Runs when the class is first initialized, so the library is loaded before any
            // external function can be called.
            System.loadLibrary("jmlogdv")
        }
    }

    fun register(context: Activity, appId: String, secretKey: String,
                 maxFileSize: Int, countMax: Int, expiryDay: Int): JMNorredexManger {
        // Delegates with the Application, so the weakly held crash context is not the activity.
        return register(context.application, appId, secretKey, maxFileSize, countMax, expiryDay)
    }

    fun register(context: Application, appId: String, secretKey: String,
                 maxFileSize: Int, countMax: Int, expiryDay: Int): JMNorredexManger {
        Utils.init(context)
        val crashHandler = JMLogCrashHandler.instance
        crashHandler.contextRef = WeakReference(context)
        crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)

        pid = Process.myPid()
        try {
            // Application.getProcessName exists only from API 28. On older versions or on an
            // exception, processName stays empty and the running-process list is searched for this
            // pid instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName()
            }
        } catch (_: Exception) {
        }
        if (processName.isEmpty()) {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE)
            if (am is ActivityManager) {
                for (info in am.runningAppProcesses) {
                    if (info.pid == pid) {
                        processName = info.processName
                        break
                    }
                }
            }
        }

        // These settings are overwritten on every call, even when the early returns below follow,
        // but native init receives only the values of the call that started the thread.
        this.appId = appId
        this.secretKey = secretKey
        this.maxFileSize = maxFileSize
        this.countMax = countMax
        this.expiryDay = expiryDay
        rootPath = if (context == null) ""
        else context.filesDir.absolutePath + File.separator + "JMNorredexManger" + File.separator
        // A call made while init is running, or after it succeeded, returns here. After a failed
        // init, initRunning is false again, so a later register retries.
        if (initRunning) return this
        if (initSuccess) return this
        initRunning = true
        Thread {
            rootPath?.let { path ->
                val file = File(path)
                if (file.exists().not()) file.mkdirs()
                // Any nonzero result from native init leaves initSuccess false, and the thread
                // then ends without a looper.
                initSuccess = init(path, maxFileSize, countMax, expiryDay) == 0
            }
            initRunning = false
            if (initSuccess) {
                // Looper.loop below blocks for good, so every task posted here runs one at a time
                // in post order: crash replay, service enqueue, OAID fetch, then the queued log
                // writes.
                Looper.prepare()
                val handler = Handler(Looper.myLooper()!!)
                localHandler = handler
                handler.post {
                    // The internal and storage "crash" folders are handled the same way. Each file
                    // is read line by line, logged as an error with the tag "crash", and deleted
                    // only after that. A file whose read throws is kept and tried again on the
                    // next start. Because error() posts to this same handler, these records are
                    // written after this runnable ends.
                    crashHandler.contextRef?.let { contextRef ->
                        val internalPath = StoragePathHelper.getInternalPath(contextRef.get(), "crash")
                        val storagePath = StoragePathHelper.getStoragePath(crashHandler.contextRef?.get(), "crash")
                        File(internalPath).listFiles()?.let { files ->
                            for (file in files) {
                                if (file.exists()) {
                                    val stringBuilder = StringBuilder()
                                    try {
                                        val bufferedReader = BufferedReader(FileReader(file))
                                        while (true) {
                                            bufferedReader.readLine()?.let { line ->
                                                stringBuilder.append(line).append('\n')
                                            } ?: break
                                        }

                                        bufferedReader.close()
                                        instance.error("crash", stringBuilder.toString())
                                        file.deleteRecursively()
                                    } catch (_: Exception) {
                                    }
                                }
                            }
                        }
                        File(storagePath).listFiles()?.let { files ->
                            for (file in files) {
                                if (file.exists()) {
                                    val stringBuilder = StringBuilder()
                                    try {
                                        val bufferedReader = BufferedReader(FileReader(file))
                                        while (true) {
                                            bufferedReader.readLine()?.let { line ->
                                                stringBuilder.append(line).append('\n')
                                            } ?: break
                                        }

                                        bufferedReader.close()
                                        instance.error("crash", stringBuilder.toString())
                                        file.deleteRecursively()
                                    } catch (_: Exception) {
                                    }
                                }
                            }
                        }
                    }
                }
                localHandler?.post {
                    // Uses job id 1 for PollTaskService, whose own AtomicBoolean makes sure only
                    // the first enqueue starts its polling loop.
                    JobIntentService.enqueueWork(context, PollTaskService::class.java, 1, Intent())
                }
                localHandler?.post {
                    OaidHelper.fetchOaid {}
                }
                Looper.loop()
            }
        }.apply {
            name = "JMNorredexManger_LocalHandler"
            setUncaughtExceptionHandler { t, e ->
                Log.i("JMNorredexManger", t.toString(), e)
            }
        }.start()
        return this
    }

    /**
     * Creates DefaultLogUpload on first use unless setLogUpload has already supplied an uploader.
     */
    private fun getLogUpload(): LogUpload? {
        if (logUpload == null) logUpload = DefaultLogUpload()
        return logUpload
    }

    fun setLogUpload(logUpload: LogUpload): JMNorredexManger {
        this.logUpload = logUpload
        return this
    }

    /**
     * Returns "" when no deviceId is stored. Utils.getApp depends on the Utils.init call in
     * register.
     */
    fun getDeviceId(): String {
        val sharedPreferences: SharedPreferences =
            Utils.getApp().getSharedPreferences("jmlogdvConfig", Context.MODE_PRIVATE)
        return sharedPreferences.getString("deviceId", "") ?: ""
    }

    /** Where each record also goes while a remote is attached (logConnect), on its own thread. */
    @Volatile
    private var remoteAttached = false
    /**
     * Only tasks on remoteSender's single thread touch this socket, so connecting, sending and
     * closing never overlap.
     */
    private var remote: Socket? = null
    private val remoteSender by lazy { Executors.newSingleThreadExecutor() }

    /**
     * The flag is set at once, so lines logged right after this are queued behind the connect task
     * and sent once it finishes. If connecting fails, remote stays null and those lines are
     * skipped.
     */
    fun attachRemote(host: String, port: Int) {
        remoteAttached = true
        remoteSender.execute {
            closeRemote()
            remote = try {
                Socket(host, port)
            } catch (e: IOException) {
                if (debug) e.printStackTrace()
                null
            }
        }
    }

    fun detachRemote() {
        // The flag is cleared first so no new lines are queued. Lines already queued still run
        // before the close task.
        remoteAttached = false
        remoteSender.execute { closeRemote() }
    }

    private fun closeRemote() {
        try {
            remote?.close()
        } catch (_: IOException) {
        }
        remote = null
    }

    private fun sendRemote(level: Int, tag: String, text: String, threadName: String) {
        if (!remoteAttached) return
        // For example, level 6, tag "net", thread "main" and text "hi" give "<millis> 6 net [main]
        // hi" plus a newline. A failed write closes the socket, and later lines are dropped until
        // attachRemote is called again.
        val line = "${System.currentTimeMillis()} $level $tag [$threadName] $text\n"
        remoteSender.execute {
            try {
                remote?.getOutputStream()?.apply {
                    write(line.toByteArray())
                    flush()
                }
            } catch (e: IOException) {
                if (debug) e.printStackTrace()
                closeRemote()
            }
        }
    }

    private fun write(level: Int, tag: String, log: String?) {
        // The thread name, thread id and main-looper check are read here on the caller's thread.
        // Inside the posted task they would describe the handler thread instead.
        val threadName = Thread.currentThread().name
        val threadId = Thread.currentThread().id
        val isMain = Looper.getMainLooper() == Looper.myLooper()
        sendRemote(level, tag, log ?: "null", threadName)
        localHandler?.post {
            val text = log ?: "null"
            try {
                // Calls the external nine-argument write overload with the time taken when the
                // task runs. Its Int result is ignored.
                write(level, tag, text, System.currentTimeMillis(),
                    processName, pid, threadName, threadId, isMain)
            } catch (exception: Exception) {
                if (debug) exception.printStackTrace()
            }
        }
    }


    fun debug(tag: String, log: String?) {
        if (debug) Log.d(tag, getLogeInfo(log))
        write(Log.DEBUG, tag, log)
    }

    fun info(tag: String, log: String?) {
        if (debug) Log.i(tag, getLogeInfo(log))
        write(Log.INFO, tag, log)
    }

    fun warning(tag: String, log: String?) {
        if (debug) Log.w(tag, getLogeInfo(log))
        write(Log.WARN, tag, log)
    }

    fun error(tag: String, log: String?) {
        if (debug) Log.e(tag, getLogeInfo(log))
        write(Log.ERROR, tag, log)
    }

    fun debug(tag: String, log: String?, trace: Throwable) {
        if (debug) Log.d(tag, getLogeInfo(log), trace)
        // With a null log, the string concatenation gives "null" followed by a newline and the
        // stack trace.
        write(
            Log.DEBUG,
            tag,
            log + "\n" + Log.getStackTraceString(trace)
        )
    }

    fun info(tag: String, log: String?, trace: Throwable) {
        if (debug) Log.i(tag, getLogeInfo(log), trace)
        write(
            Log.INFO,
            tag,
            log + "\n" + Log.getStackTraceString(trace)
        )
    }

    fun warning(tag: String, log: String?, trace: Throwable) {
        if (debug) Log.w(tag, getLogeInfo(log), trace)
        write(
            Log.WARN,
            tag,
            log + "\n" + Log.getStackTraceString(trace)
        )
    }

    fun error(tag: String, log: String?, trace: Throwable) {
        if (debug) Log.e(tag, getLogeInfo(log), trace)
        write(
            Log.ERROR,
            tag,
            log + "\n" + Log.getStackTraceString(trace)
        )
    }

    fun printThrowable(tag: String, trace: Throwable) {
        if (debug) Log.e(tag, Log.getStackTraceString(trace))
        // Records only the stack trace string, at error level, with no separate message.
        write(Log.ERROR, tag, Log.getStackTraceString(trace))
    }

    /**
     * When the current stack has at least six frames, puts the frame at index 5 on its own line
     * before the message. It is used only for the Logcat echo, not for file or socket records.
     */
    fun getLogeInfo(log: String?): String {
        return StringBuilder().apply {
            val stackTraceArray = Thread.currentThread().stackTrace
            if (stackTraceArray.size >= 6) {
                append(stackTraceArray[5].toString()).append("\n")
            }
            append(log ?: "null")
        }.toString()
    }

    fun getNorredexVersion(): String = norredexVersion

    fun clean() {
        // Passes the range from 0 to now to native clearing. It does nothing until register has
        // set a non-empty rootPath.
        rootPath?.takeIf { it.isNotEmpty() }?.let { path ->
            fileListClear(path, 0, System.currentTimeMillis())
        }
    }

    /**
     * With the defaults, the range runs from 0 to the moment of the call. If native fileList
     * returns null, nothing is uploaded and callBack is never invoked. writeArchived runs before
     * the paths are handed over, and each path the uploader reports through success is passed to
     * native archived.
     */
    fun upload(userId: String, from: Long = 0, to: Long = System.currentTimeMillis(),
               callBack: UploadCallBack? = null) {
        rootPath?.takeIf { it.isNotEmpty() }?.let { path ->
            fileList(path, from, to)?.also { filePathArray ->
                writeArchived()
                getLogUpload()?.uploadFile(
                    userId,
                    filePathArray,
                    { code, message -> callBack?.invoke(code, message) },
                    { filePath -> archived(filePath) }
                )
            }
        }
    }

    /**
     * The JNI entry points are bound to the jmlogdv library loaded in the companion init. init
     * returns 0 on success, as register checks.
     */
    private external fun init(pathDirs: String, logFileSize: Int, countMax: Int, expiryTime: Int): Int
    private external fun write(level: Int, tag: String, log: String, localTime: Long,
                               processName: String, processId: Int, threadName: String,
                               threadId: Long, isMain: Boolean): Int
    private external fun fileList(path_dirs: String, from: Long, to: Long): Array<String>?
    private external fun fileListClear(path_dirs: String, from: Long, to: Long)
    private external fun archived(file_path: String)
    private external fun writeArchived()
    private external fun parse(dirPath: String, fileName: String): Int
    private external fun getMaxMemLevel(): Long
    private external fun debug(debug: Boolean)
}
