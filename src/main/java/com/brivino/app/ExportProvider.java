/*
 * Serves files for reading from the cache's shared-exports folder. URIs must have exactly two path
 * segments, a subfolder and a file name. file() resolves the URI and checks that it stays inside
 * that folder. openFile and query both go through it, while getType works from the URI's extension
 * alone. Insert, delete and update always throw.
 */
package com.brivino.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Read-only provider for export files kept under the cache's shared-exports folder. */
public final class ExportProvider extends ContentProvider {
  private File file(Uri uri) throws FileNotFoundException {
    try {
      // The root is canonicalised so that its path can be compared by prefix with the canonical
      // child path below.
      File root = new File(getContext().getCacheDir(), "shared-exports").getCanonicalFile();
      // Example: .../abc/report.csv resolves to shared-exports/abc/report.csv. Any other segment
      // count is rejected.
      if (uri.getPathSegments().size() != 2) {
        throw new FileNotFoundException();
      }
      File file = new File(new File(root, uri.getPathSegments().get(0)),
          uri.getPathSegments().get(1)).getCanonicalFile();
      // After canonicalisation, ".." segments that lead out of the root fail this prefix check.
      // The separator is appended so a sibling such as "shared-exports2" does not match.
      // Directories and missing files are also rejected.
      if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
        throw new FileNotFoundException();
      }
      return file;
    } catch (IOException e) {
      // Errors from canonicalisation are reported as a missing file.
      throw new FileNotFoundException("Export unavailable");
    }
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode other than exactly "r", such as "rw", is rejected.
    if (!"r".equals(mode)) {
      throw new FileNotFoundException("Read only");
    }
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    // The type comes from the URI text only, without checking that the file exists. An unknown
    // extension gives octet-stream.
    String type = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    return type == null ? "application/octet-stream" : type;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    try {
      File file = file(uri);
      // With no projection, the display name and size columns are returned. Columns the provider
      // does not know get null values.
      if (projection == null) {
        projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
      }
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? file.getName()
            : OpenableColumns.SIZE.equals(projection[i]) ? file.length() : null;
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String where, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] args) {
    throw new UnsupportedOperationException();
  }
}
