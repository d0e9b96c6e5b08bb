/*
 * Serves files from the app cache's exports directory to other apps through content URIs, keyed
 * only by the URI's last path segment. Reads go through file(), which every read method shares;
 * writes always throw.
 */
package com.velmelor.retail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Serves, read-only, the files that MainActivity writes under the cache's "exports/" at
 * content://com.velmelor.retail.exports/<name>.
 */
public class ExportsProvider extends ContentProvider {
  /**
   * Only the last segment is used, so a URI with deeper paths still resolves to a single file
   * directly under exports.
   */
  private File file(Uri u){return new File(new File(getContext().getCacheDir(),"exports"),u.getLastPathSegment());}
  @Override public boolean onCreate(){return true;}
  /**
   * The type is guessed from the extension, so "memo_1_a.txt" gives text/plain; unknown names fall
   * back to a generic binary type.
   */
  @Override public String getType(Uri u){String t=URLConnection.guessContentTypeFromName(u.getLastPathSegment()); return t==null?"application/octet-stream":t;}
  /**
   * The requested mode is ignored and the file is always opened read-only; a missing file makes
   * open throw FileNotFoundException.
   */
  @Override public ParcelFileDescriptor openFile(Uri u,String mode) throws FileNotFoundException{return ParcelFileDescriptor.open(file(u),ParcelFileDescriptor.MODE_READ_ONLY);}
  @Override public Cursor query(Uri u,String[] projection,String selection,String[] args,String order){
    // The projection is ignored; a missing file yields an empty cursor rather than null, so
    // moveToFirst returns false.
    File f=file(u); MatrixCursor c=new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE}); if(f.exists()) c.addRow(new Object[]{f.getName(),f.length()}); return c;
  }
  @Override public Uri insert(Uri u,ContentValues v){throw new UnsupportedOperationException();}
  @Override public int delete(Uri u,String s,String[] a){throw new UnsupportedOperationException();}
  @Override public int update(Uri u,ContentValues v,String s,String[] a){throw new UnsupportedOperationException();}
}
