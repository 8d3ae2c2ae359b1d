/*
 * Serves a temporary folder as a document tree, so that code working on a picked folder can be
 * tested. install registers the provider with Robolectric and returns the tree URI. query answers
 * lookups of one document or of a folder's children with the standard document columns, call
 * handles the create and delete requests DocumentsContract sends, and openFile opens the real
 * file. A document id is a file name under root, and the id root stands for the folder itself.
 * root is static and shared by every instance, so install must run before anything else.
 */
package com.lannorio.unity3dAndroid_lib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * The documents of a folder served in the document-tree form the system's storage provider uses,
 * for the picker's answer (Robolectric's resolver can't query a DocumentsProvider itself).
 */
public class DocumentTree extends ContentProvider {

    /**
     * Authority the provider is registered under and on which the tree URIs are built.
     */
    public static final String AUTHORITY = "test.documents";
    /**
     * The served folder: set by install and read by every lookup.
     */
    static File root;

    /** Serves a new folder; returns the tree uri the picker answers with. */
    public static Uri install() throws IOException {
        root = java.nio.file.Files.createTempDirectory("documents").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(DocumentTree.class).create(info);
        // The tree's id is root, which file() maps to the folder itself.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    private static File file(String documentId) {
        // Any other id is taken relative to root, so a child's id is its file name.
        return documentId.equals("root") ? root : new File(root, documentId);
    }

    private static void row(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                        | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0))
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    /** tree/{tree}/document/{document}, with /children for a folder's documents. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A tree URI path is tree/{treeId}/document/{documentId}, with /children at the end for a
        // listing, so segment 3 is the document id and segment 4, when present, asks for children.
        List<String> path = uri.getPathSegments();
        // With no projection the cursor has only the id column; MatrixCursor's row builder drops
        // values for columns not in the projection.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID});
        String documentId = path.get(3);
        if (path.size() > 4 && path.get(4).equals("children")) {
            String[] names = file(documentId).list();
            // list() gives null when the id is not a directory, which yields an empty cursor
            // rather than an exception.
            for (String name : names == null ? new String[0] : names) {
                row(cursor, name);
            }
        } else if (file(documentId).exists()) {
            // A missing document gives an empty cursor.
            row(cursor, documentId);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // DocumentsContract passes the parent or target document URI in the extras under uri.
        Uri parent = extras.getParcelable("uri");
        Bundle result = new Bundle();
        if (method.equals("android:createDocument")) {
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                // The display name becomes both the file name and the document id; createNewFile
                // leaves a file that already exists untouched.
                new File(root, name).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            result.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, name));
        } else if (method.equals("android:deleteDocument")) {
            // Deletes the file named by the document id in the URI; the reply bundle stays empty.
            file(DocumentsContract.getDocumentId(parent)).delete();
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns mode strings such as r, w or rw into the flags open needs.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, because the state lives in the static root.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
