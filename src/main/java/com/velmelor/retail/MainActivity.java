/*
 * Hosts one WebView that serves a bundled web app from the "web/" assets under an https origin and
 * links that page to native features. onCreate sets up the WebView. Its client answers requests to
 * HOST from assets and allows navigation to only a few paths. After each trusted page load it
 * posts a fresh message port, and messages on that port go to handle for printing, sharing and
 * saving files. Camera requests go through requestCamera, the runtime permission prompt and
 * finishCameraRequest, with cameraRequest holding at most one pending request. File chooser and
 * save-as results come back through onActivityResult, using the chooser and pendingSave fields.
 */
package com.velmelor.retail;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * HOST is the only origin trusted() accepts; HOME is loaded at start and on retry, and
   * packagedResponse strips its path prefix when mapping URLs to assets.
   */
  private static final String HOST = "retail.store.example";
  private static final String HOME = "https://retail.store.example/__mh_play__/";
  /**
   * nativePort is the native end of the channel posted to the current page; it is closed and
   * cleared on each page start, so a previous page's port stops reaching handle. chooser and
   * pendingSave carry state across the activity results for request codes 100 and 101.
   */
  private WebView web; private ValueCallback<Uri[]> chooser; private PermissionRequest cameraRequest; private File pendingSave; private WebMessagePort nativePort;
  /**
   * Matched in onRequestPermissionsResult; the file chooser and save-as activities use 100 and
   * 101.
   */
  private static final int CAMERA_REQUEST=103;

  /**
   * Pads the WebView by the system window insets so page content stays clear of the system bars.
   */
  @Override public void onCreate(Bundle s){ super.onCreate(s); web=new WebView(this); setContentView(web); web.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i;});
    // File access is off and mixed content is refused; with LOAD_NO_CACHE and asset interception,
    // trusted pages come from the packaged assets. The user agent gets the version code from
    // version(), so versionCode 7 gives the suffix "MHRetailAndroid/7 MHRetailPlay/1".
    WebSettings ws=web.getSettings(); ws.setJavaScriptEnabled(true); ws.setJavaScriptCanOpenWindowsAutomatically(true); ws.setDomStorageEnabled(true); ws.setAllowFileAccess(false); ws.setAllowContentAccess(true); ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); ws.setCacheMode(WebSettings.LOAD_NO_CACHE); ws.setUserAgentString(ws.getUserAgentString()+" MHRetailAndroid/"+version()+" MHRetailPlay/1"); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
    // On each trusted page load, hand the page one end of a message channel for native actions
    web.setWebViewClient(new WebViewClient(){ public void onPageFinished(WebView v,String u){ if(trusted(Uri.parse(u))){ WebMessagePort[] ports=web.createWebMessageChannel(); nativePort=ports[0]; nativePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback(){public void onMessage(WebMessagePort port,WebMessage message){handle(message.getData());}}); web.postWebMessage(new WebMessage("MH_RETAIL_NATIVE_PORT",new WebMessagePort[]{ports[1]}),Uri.parse("https://"+HOST));}} public void onPageStarted(WebView v,String u,Bitmap b){cancelCameraRequest(); if(nativePort!=null){nativePort.close(); nativePort=null;}} public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){ if(r.isForMainFrame()) new AlertDialog.Builder(MainActivity.this).setMessage("ইন্টারনেট সংযোগ পাওয়া যায়নি। সংযোগ দিয়ে আবার চেষ্টা করুন।").setPositiveButton("আবার চেষ্টা",(d,w)->web.loadUrl(HOME)).setNegativeButton("বন্ধ",null).show(); } public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){ return packagedResponse(r.getUrl()); } public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){ return route(r.getUrl()); } public boolean shouldOverrideUrlLoading(WebView v,String u){ return route(Uri.parse(u)); }});
    // Alert and confirm become dialogs whose JsResult is completed on every path, including
    // cancel, so the page's script is not left blocked. Permission requests move to the UI thread
    // before requestCamera runs. A new file chooser first answers any pending callback with null;
    // if the picker intent cannot start, the callback gets null and false is returned.
    web.setWebChromeClient(new WebChromeClient(){ public boolean onJsAlert(WebView v,String u,String m,JsResult r){new AlertDialog.Builder(MainActivity.this).setMessage(m).setPositiveButton("ঠিক আছে",(d,w)->r.confirm()).setOnCancelListener(d->r.cancel()).show(); return true;} public boolean onJsConfirm(WebView v,String u,String m,JsResult r){new AlertDialog.Builder(MainActivity.this).setMessage(m).setPositiveButton("হ্যাঁ",(d,w)->r.confirm()).setNegativeButton("না",(d,w)->r.cancel()).setOnCancelListener(d->r.cancel()).show(); return true;} public void onPermissionRequest(PermissionRequest r){ runOnUiThread(()->requestCamera(r)); } public void onPermissionRequestCanceled(PermissionRequest r){ if(cameraRequest==r) cameraRequest=null; } public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> c,FileChooserParams p){ if(chooser!=null) chooser.onReceiveValue(null); chooser=c; try{startActivityForResult(p.createIntent(),100); return true;}catch(Exception e){chooser=null; c.onReceiveValue(null); return false;}}});
    // Downloads only reach external(), which opens just tel, mailto and the one allowed https
    // host, so other https download URLs are dropped.
    web.setDownloadListener((url,ua,disp,mime,len)->{ if(url.startsWith("https://")) external(Uri.parse(url));});
    // packagedResponse serves this first load from the asset "web/index.html".
    web.loadUrl(HOME);
  }

  /**
   * Clears the field before deny() so the same request is never answered twice.
   */
  private void cancelCameraRequest(){if(cameraRequest!=null){PermissionRequest r=cameraRequest; cameraRequest=null; r.deny();}}
  // Only a single video-capture request from the trusted host on a trusted page is accepted
  private void requestCamera(PermissionRequest r){
    // Checks both the request origin and the page now shown; a request that lists more than one
    // resource, or any resource other than video capture, is denied at once.
    if(!trusted(r.getOrigin())||web.getUrl()==null||!trusted(Uri.parse(web.getUrl()))||r.getResources().length!=1||!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r.getResources()[0])){r.deny(); return;}
    // A newer request replaces any pending one, and the pending one is denied.
    cancelCameraRequest(); cameraRequest=r;
    if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA},CAMERA_REQUEST);
    else finishCameraRequest(true);
  }
  /**
   * Answers the pending request once; if a cancel or page start already cleared it, the call does
   * nothing.
   */
  private void finishCameraRequest(boolean allowed){
    PermissionRequest r=cameraRequest; cameraRequest=null;
    if(r==null) return;
    // Trust is checked again because the page may have navigated while the system permission
    // prompt was open.
    if(!allowed||web.getUrl()==null||!trusted(Uri.parse(web.getUrl()))||!trusted(r.getOrigin())) r.deny(); else r.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
  }
  @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] results){
    super.onRequestPermissionsResult(request,permissions,results); if(request!=CAMERA_REQUEST) return;
    // An empty results array, as when the prompt is interrupted, counts as denied.
    boolean allowed=results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED; finishCameraRequest(allowed);
    // On denial, offers a button that opens this app's system settings page.
    if(!allowed) new AlertDialog.Builder(this).setMessage("QR স্ক্যানের জন্য ক্যামেরার অনুমতি প্রয়োজন। Settings থেকে Camera Allow করে আবার স্ক্যান করুন।").setPositiveButton("Settings",(d,w)->startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())))).setNegativeButton("পরে",null).show();
  }
  /**
   * Returns 1 if the package info cannot be read.
   */
  private long version(){try{return packageVersion(getPackageManager().getPackageInfo(getPackageName(),0));}catch(Exception e){return 1;}}
  private boolean trusted(Uri u){return "https".equals(u.getScheme())&&HOST.equals(u.getHost())&&(u.getPort()==-1||u.getPort()==443);}
  /**
   * Returns false, letting the WebView load, only for the four app page paths on the trusted host.
   * Every other URL is consumed: tel, mailto and the allowed https host go to external(), and the
   * rest only show a toast.
   */
  private boolean route(Uri u){ if(trusted(u)&&Arrays.asList("/__mh_play__/","/__mh_play__/index.html","/__mh_play__/retailer.html","/retailer.html").contains(u.getPath())) return false; if(Arrays.asList("tel","mailto").contains(u.getScheme())||("https".equals(u.getScheme())&&"wa.me".equals(u.getHost()))) external(u); else toast("এই লিংক অ্যাপ থেকে খোলা যাবে না।"); return true; }
  /**
   * Repeats route's scheme check so the download listener path is limited the same way.
   */
  private void external(Uri u){ if(!Arrays.asList("tel","mailto").contains(u.getScheme())&&!("https".equals(u.getScheme())&&"wa.me".equals(u.getHost()))) return; try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception e){toast("এই কাজের জন্য উপযুক্ত অ্যাপ পাওয়া যায়নি।");}}

  // Serves requests to the trusted host from the bundled "web/" assets
  private WebResourceResponse packagedResponse(Uri u){
    if(!trusted(u)) return null;
    // "/" and the HOME prefix both resolve to index.html. For example, "/__mh_play__/app.js"
    // becomes "/app.js" and then the asset "web/app.js".
    String path=u.getPath(); if(path==null||path.equals("/")) path="/index.html"; if(path.startsWith("/__mh_play__/")) path=path.substring("/__mh_play__".length()); if(path.equals("/")) path="/index.html";
    // Rejects ".." and backslashes so paths stay inside the web/ asset folder.
    if(path.contains("..")||path.contains("\\")) return missingAsset();
    String asset=path.substring(1), mime=URLConnection.guessContentTypeFromName(asset);
    // Sets script, style and SVG types explicitly instead of relying on guessContentTypeFromName.
    if(asset.endsWith(".js")) mime="application/javascript"; if(asset.endsWith(".css")) mime="text/css"; if(asset.endsWith(".svg")) mime="image/svg+xml";
    // Unknown types fall back to octet-stream; an asset that cannot be opened becomes a 404.
    try{return new WebResourceResponse(mime==null?"application/octet-stream":mime,"UTF-8",getAssets().open("web/"+asset));}catch(IOException e){return missingAsset();}
  }
  /**
   * Empty 404 marked no-store, so the missing response is not reused.
   */
  private WebResourceResponse missingAsset(){return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",Collections.singletonMap("Cache-Control","no-store"),new ByteArrayInputStream(new byte[0]));}
  /**
   * Ignores null messages and messages over 70,000,000 characters, as well as unknown actions.
   * File actions decode base64 and refuse more than 50,000,000 bytes. Each character of the name
   * that is not a letter, digit, dot, underscore or hyphen becomes "_", so "memo 1/2.pdf" becomes
   * "memo_1_2.pdf". The file is written to cache/exports. shareFile sends a content URI under the
   * authority package+".exports". saveFile keeps the file in pendingSave and opens a
   * create-document picker. Any exception, such as bad JSON or a missing base64 key, shows a
   * toast.
   */
  private void handle(String data){ if(data==null||data.length()>70000000) return; try{JSONObject m=new JSONObject(data); String action=m.optString("action"); if(action.equals("print")){ ((PrintManager)getSystemService(PRINT_SERVICE)).print("MH Retail Memo",web.createPrintDocumentAdapter("MH Retail Memo"),null); return;} if(action.equals("shareText")){ startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,m.optString("text")),"মেমো শেয়ার")); return;} if(!action.equals("shareFile")&&!action.equals("saveFile")) return; byte[] bytes=Base64.decode(m.getString("base64"),Base64.DEFAULT); if(bytes.length>50_000_000) throw new IOException("ফাইল বড়"); String name=m.optString("name","MH_Retail_Export").replaceAll("[^\\p{L}\\p{N}._-]","_"); if(name.isEmpty()) name="MH_Retail_Export"; File dir=new File(getCacheDir(),"exports"); dir.mkdirs(); File f=new File(dir,name); try(FileOutputStream o=new FileOutputStream(f)){o.write(bytes);} if(action.equals("shareFile")){startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(m.optString("mime","application/octet-stream")).putExtra(Intent.EXTRA_STREAM,Uri.parse("content://"+getPackageName()+".exports/"+Uri.encode(name))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"মেমো শেয়ার"));} else {pendingSave=f; startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(m.optString("mime","application/octet-stream")).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,name),101);} }catch(Exception e){toast("ফাইলের কাজ সম্পূর্ণ হয়নি: "+e.getMessage());}}
  /**
   * Uses getLongVersionCode from API 28 and the int versionCode before that.
   */
  private long packageVersion(PackageInfo i){return Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?i.getLongVersionCode():i.versionCode;}
  /**
   * Request 100 hands the picker result to the page's callback and clears it. Request 101 copies
   * the cached export into the chosen document in 32 KB chunks and then clears pendingSave; if the
   * picker was cancelled, pendingSave stays set until the next save replaces it.
   */
  @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data); if(request==100&&chooser!=null){chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data)); chooser=null;} else if(request==101&&result==RESULT_OK&&data!=null&&pendingSave!=null){try(InputStream in=new FileInputStream(pendingSave); OutputStream out=getContentResolver().openOutputStream(data.getData())){byte[] b=new byte[32768]; int read; while ((read=in.read(b))!=-1) out.write(b,0,read); toast("ফাইল সেভ হয়েছে।");}catch(Exception e){toast("ফাইল সেভ হয়নি।");} pendingSave=null; }}
  /**
   * Lets the page handle back first, in this order: its MHRetailAppBack hook, then closing an open
   * modal, then logging out an active session. The script returns false only when none of these
   * applies, and only then is an exit prompt shown; evaluateJavascript delivers that result as the
   * string "false".
   */
  @Override public void onBackPressed(){web.evaluateJavascript("(function(){if(typeof window.MHRetailAppBack==='function'&&window.MHRetailAppBack())return true;if(typeof retailPanelBack==='function'&&document.getElementById('modal')?.classList.contains('show'))retailPanelBack();else if(typeof logoutRetail==='function'&&typeof cloudSession!=='undefined'&&cloudSession)logoutRetail();else return false;return true;})()",r->{if("false".equals(r)) new AlertDialog.Builder(this).setMessage("অ্যাপ বন্ধ করবেন?").setPositiveButton("হ্যাঁ",(d,w)->finish()).setNegativeButton("না",null).show();});}
  /**
   * Denies any pending camera request and closes the port before destroying the WebView.
   */
  @Override protected void onDestroy(){cancelCameraRequest(); if(nativePort!=null)nativePort.close(); if(web!=null)web.destroy(); super.onDestroy();}
  /**
   * Pauses the WebView together with the activity; onResume resumes it.
   */
  @Override protected void onPause(){super.onPause(); web.onPause();}
  @Override protected void onResume(){super.onResume(); if(web!=null)web.onResume();}
  private String hex(byte[] bytes){StringBuilder o=new StringBuilder(); for(byte b:bytes)o.append(String.format("%02x",b&255)); return o.toString();}
  private boolean sameSigners(PackageInfo a,PackageInfo b){
    Signature[] left=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?a.signingInfo.getApkContentsSigners():a.signatures;
    Signature[] right=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?b.signingInfo.getApkContentsSigners():b.signatures;
    if(left==null||right==null||left.length!=right.length) return false;
    Set<String> x=new HashSet<>(), y=new HashSet<>();
    for(Signature s:left) x.add(s.toCharsString()); for(Signature s:right) y.add(s.toCharsString());
    return x.equals(y);
  }
  private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
}
