/*
 * Keeps a unique id in a file named voyage_unique_id.vui inside a folder that the user picks
 * through the Storage Access Framework. The read and write entry points first look for the file
 * with findPersistedFile, which scans the URI grants the app has persisted. When no grant yields
 * the file, setUniqueId and getUniqueId fall back to requestDocumentSelection: it opens the system
 * folder picker, persists the granted permission, then finds or creates the file. Results reach
 * callers through ICallback with a BusinessCode, possibly after the picker closes, while
 * flushUniqueId writes only when the file is already reachable.
 */
package com.dalvatra.voyage.utils

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.voyage.VoyageConstants
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.extend.dispatchCallback
import com.dalvatra.voyage.extend.isSuccessCode
import com.dalvatra.voyage.view.ShareFilePick
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.InputStreamReader

object UniqueIdFileManager {
    private const val FILE_NAME = "voyage_unique_id.vui"
    private const val TREE_SEGMENT = "tree"

    /**
     * Walks the persisted grants in order and returns the first match. Grants lacking read or
     * write access are skipped. A tree grant is searched for a child named fileName, and a
     * single-document grant matches only if it is itself a file with exactly that name. Any other
     * grant is ignored, and null means nothing matched.
     */
    fun findPersistedFile(fileName: String): DocumentFile? {
        val application = Utils.getApp()
        val uris = application.contentResolver.persistedUriPermissions
        ILogger.getLogger(VoyageConstants.TAG).info("persisted uris size: ${uris.size}")
        uris.ifEmpty { return null }
        return uris.firstNotNullOfOrNull { uri ->
            if (!uri.isReadPermission || !uri.isWritePermission) {
                ILogger.getLogger(VoyageConstants.TAG).info("not read and write permission uri: ${uri.uri}")
                return@firstNotNullOfOrNull null
            }
            ILogger.getLogger(VoyageConstants.TAG).info("persisted uri: ${uri.uri}")
            // A folder grant must be searched for the child file, whereas a single-document grant
            // can only be the file itself.
            if (isTreeUri(uri.uri)) {
                val dataFile =
                    DocumentFile.fromTreeUri(application, uri.uri)?.findFile(fileName)
                        ?: return@firstNotNullOfOrNull null
                ILogger.getLogger(VoyageConstants.TAG).info("found file with tree uri: ${uri.uri}")
                dataFile
            } else if (DocumentsContract.isDocumentUri(application, uri.uri)) {
                val dataFile =
                    DocumentFile.fromSingleUri(application, uri.uri)
                        ?.takeIf { it.isFile && fileName == it.name }
                        ?: return@firstNotNullOfOrNull null
                ILogger.getLogger(VoyageConstants.TAG).info("found file with single uri: ${uri.uri}")
                dataFile
            } else {
                return@firstNotNullOfOrNull null
            }
        }
    }

    /**
     * A tree URI's path begins with the segment "tree" followed by at least one more. For example,
     * /tree/primary:Docs gives [tree, primary:Docs] and passes, while /document/123 fails.
     */
    private fun isTreeUri(uri: Uri): Boolean {
        val paths = uri.pathSegments
        return !(paths.size < 2 || TREE_SEGMENT != paths[0])
    }

    private fun takePersistableUriPermission(uri: Uri) {
        val app = Utils.getApp()
        val modeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Only the read and write bits of modeFlags are kept. With both set, the result equals
        // modeFlags, so the grant covers reading and writing, which findPersistedFile requires
        // later.
        val takeFlags = modeFlags and Intent.FLAG_GRANT_READ_URI_PERMISSION or
                (modeFlags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Without this call the picker's grant is not kept across restarts, and findPersistedFile
        // would not see it.
        app.contentResolver.takePersistableUriPermission(uri, takeFlags)
    }

    /**
     * The persistable flag allows the returned tree URI to be persisted afterwards. The intent and
     * callback are handed to ShareFilePick.
     */
    fun requestTreeAccess(callback: ICallback<Uri>) {
        val takeFlags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(takeFlags)
        }
        ShareFilePick.start(intent, callback)
    }

    private fun writeFileContent(
        application: Application,
        s: String,
        file: DocumentFile
    ) {
        // Mode "wt" truncates the file, so a shorter id leaves no bytes of an older one behind.
        // When the provider returns no descriptor, nothing is written.
        application.contentResolver.openFileDescriptor(file.uri, "wt")?.use {
            FileOutputStream(it.fileDescriptor).use { fos ->
                fos.write(s.toByteArray())
                fos.flush()
            }
        }
    }

    private fun readFileContent(
        application: Application,
        file: DocumentFile
    ): String {
        val sb = StringBuilder()
        application.contentResolver.openInputStream(file.uri)?.use {
            BufferedReader(InputStreamReader(it)).use {
                while (true) {
                    // readLine strips line terminators and the lines are joined without
                    // separators, so a two-line file comes back as one string. A null stream
                    // yields an empty string.
                    sb.append(it.readLine() ?: break)
                }
            }
        }
        return sb.toString()
    }

    /**
     * Never opens the picker: when no persisted grant reaches the file, it only logs a warning and
     * returns.
     */
    fun flushUniqueId(uniqueId: String) {
        val application = Utils.getApp()
        val file = findPersistedFile(FILE_NAME) ?: run {
            ILogger.getLogger(VoyageConstants.TAG).warn("flush unique id failed")
            return
        }
        writeFileContent(application, uniqueId, file)
        ILogger.getLogger(VoyageConstants.TAG).info("flush unique id success")
    }

    fun setUniqueId(uniqueId: String, callback: ICallback<Unit>) {
        val application = Utils.getApp()
        val file = findPersistedFile(FILE_NAME) ?: run {
            ILogger.getLogger(VoyageConstants.TAG).warn("write unique id but no persist document, select")
            // The call returns at once here. The callback fires later, either after the id is
            // written on success or with the failure code.
            return requestDocumentSelection { code, document ->
                if (code == BusinessCode.SUCCESS) {
                    writeFileContent(application, uniqueId, document!!)
                }
                callback.dispatchCallback(code)
            }
        }
        writeFileContent(application, uniqueId, file)
        ILogger.getLogger(VoyageConstants.TAG).info("write unique id success")
        callback.dispatchCallback(BusinessCode.SUCCESS)
    }

    fun getUniqueId(callback: ICallback<String>) {
        val application = Utils.getApp()
        val file = findPersistedFile(FILE_NAME)
            ?: run {
                ILogger.getLogger(VoyageConstants.TAG).warn("read unique id but no persist document, select")
                // After the pick, any id already in the file wins. An empty file is seeded with
                // the runtime config's uuid, so the file and the callback carry the same value.
                return requestDocumentSelection { code, document ->
                    if (code == BusinessCode.SUCCESS) {
                        val tempFile = document!!
                        var tempUuid =
                            readFileContent(application, tempFile)
                        if (tempUuid.isEmpty()) {
                            tempUuid = IRuntimeConfig.require().uuid
                            writeFileContent(application, tempUuid, tempFile)
                        }
                        callback.dispatchCallback(BusinessCode.SUCCESS, tempUuid)
                    } else {
                        callback.dispatchCallback(code)
                    }
                }
            }
        // The file is already reachable, so its content is returned as it is, even when empty.
        val tempUuid = readFileContent(application, file)
        callback.dispatchCallback(BusinessCode.SUCCESS, tempUuid)
    }

    /**
     * Turns the picker result into a (code, document) pair. Every failure reports
     * RETURN_DATA_ERROR with null, and SUCCESS always comes with a file in the chosen folder that
     * is readable and writable.
     */
    private fun requestDocumentSelection(function: (BusinessCode, DocumentFile?) -> Unit) {
        requestTreeAccess(object : ICallback<Uri> {
            override fun onCallback(code: Int, message: String, uri: Uri?) {
                if (!isSuccessCode(code)) {
                    function(BusinessCode.RETURN_DATA_ERROR, null)
                    return
                }
                val application = Utils.getApp()
                // The flag is set as soon as the picker succeeds, before the folder or file has
                // been checked.
                IRuntimeConfig.require().externalDocumentSelected = true
                // Persisting the grant lets later calls find the file through findPersistedFile
                // without showing the picker.
                takePersistableUriPermission(uri!!)
                val treeFolder = DocumentFile.fromTreeUri(application, uri) ?: run {
                    ILogger.getLogger(VoyageConstants.TAG).warn("grant tree folder is null")
                    function(BusinessCode.RETURN_DATA_ERROR, null)
                    return
                }
                val existFile = treeFolder.findFile(FILE_NAME)
                if (existFile != null && existFile.canWrite() && existFile.canRead()) {
                    ILogger.getLogger(VoyageConstants.TAG).info("get unique file document success")
                    function(BusinessCode.SUCCESS, existFile)
                    return
                }
                // An existing file without both read and write access is deleted before a new one
                // is created under the same name.
                existFile?.delete()
                // createFile takes a MIME type first; with a generic binary type the provider keeps
                // the display name, which findFile looks for.
                val uniqueFile = treeFolder.createFile("application/octet-stream", FILE_NAME) ?: run {
                    ILogger.getLogger(VoyageConstants.TAG).warn("create unique file document failed")
                    function(BusinessCode.RETURN_DATA_ERROR, null)
                    return
                }
                // A new file that still lacks access is deleted and reported as an error, so
                // SUCCESS never carries an unusable document.
                if (!uniqueFile.canWrite() || !uniqueFile.canRead()) {
                    ILogger.getLogger(VoyageConstants.TAG).warn("create unique file document success but cant write and read")
                    uniqueFile.delete()
                    function(BusinessCode.RETURN_DATA_ERROR, null)
                    return
                }
                ILogger.getLogger(VoyageConstants.TAG).info("create unique file document success")
                function(BusinessCode.SUCCESS, uniqueFile)
            }
        })
    }
}
