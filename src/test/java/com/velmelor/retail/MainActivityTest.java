/*
 * Drives the real MainActivity under Robolectric and checks its WebView wiring through the shadow
 * objects. start() builds a fresh activity before every test and caches its WebView, shadow and
 * both clients; the helpers feed requests, dialog clicks and bridge messages into them. Bridge
 * tests rely on send() first reporting the trusted home page as finished, which makes the activity
 * create a message port, and then posting the JSON from the page-side end. The file-chooser test
 * swaps in a proxy WebView provider and must restore it afterward.
 */
package com.velmelor.retail;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The start URL the activity is expected to load; the trusted host, its https scheme and its
   * default port are what the interception and routing tests vary against.
   */
  static final String HOME="https://retail.store.example/__mh_play__/";
  /**
   * Reassigned by start() before each test, so no state carries over between tests.
   */
  ActivityController<MainActivity> controller; MainActivity a; WebView w; ShadowWebView sw; WebViewClient client; WebChromeClient chrome;

  /**
   * Assumes the WebView is the first child of the content view.
   */
  static WebView web(Activity a){return (WebView)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);}
  /**
   * Minimal GET request with a gesture and no headers; main decides whether the client treats it
   * as a page load or a subresource.
   */
  static WebResourceRequest request(String url,boolean main){return new WebResourceRequest(){
    public Uri getUrl(){return Uri.parse(url);} public boolean isForMainFrame(){return main;} public boolean isRedirect(){return false;}
    public boolean hasGesture(){return true;} public String getMethod(){return "GET";} public Map<String,String> getRequestHeaders(){return Collections.emptyMap();}};}

  /**
   * setup() runs create, start and resume, which is why the lifecycle test can already see
   * onResume on the WebView.
   */
  @Before public void start(){controller=Robolectric.buildActivity(MainActivity.class).setup(); a=controller.get(); w=web(a); sw=shadowOf(w); client=sw.getWebViewClient(); chrome=sw.getWebChromeClient();}
  /**
   * Idling the main looper lets the click's posted work, such as a started activity or finish, run
   * before the asserts.
   */
  void click(int button){ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle();}
  /**
   * Each call creates a new port pair; index 1 of the newest pair is the page end, so the message
   * reaches the callback on index 0.
   */
  void send(String json){client.onPageFinished(w,HOME); List<RoboWebMessagePort[]> p=sw.getCreatedPorts(); p.get(p.size()-1)[1].postMessage(new WebMessage(json));}
  /**
   * Pops the next started activity, checks that it is a chooser, and returns the intent it wraps.
   */
  Intent chosen(){Intent c=shadowOf(a).getNextStartedActivity(); assertEquals(Intent.ACTION_CHOOSER,c.getAction()); return c.getParcelableExtra(Intent.EXTRA_INTENT);}
  static String base64(String s){return Base64.getEncoder().encodeToString(s.getBytes(UTF_8));}

  @Test public void startSetsUpWebViewAndLifecycleReachesIt(){
    WebSettings s=w.getSettings();
    // JavaScript and DOM storage must be on and file access off.
    assertTrue(s.getJavaScriptEnabled()&&s.getDomStorageEnabled()&&!s.getAllowFileAccess());
    assertTrue(s.getUserAgentString().endsWith(" MHRetailAndroid/1 MHRetailPlay/1"));
    assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(w));
    assertEquals(HOME,sw.getLastLoadedUrl());
    // setup() already resumed, so pausing, stopping and destroying is enough to show that all
    // three lifecycle calls reach the WebView.
    controller.pause().stop().destroy();
    assertTrue(sw.wasOnPauseCalled()&&sw.wasOnResumeCalled()&&sw.wasDestroyCalled());
  }

  @Test public void bundledPagesServedFromAssetsOnlyForTrustedHost() throws Exception{
    // Both the home path and the host root are served as HTML that carries the bridge marker the
    // page looks for.
    for(String u:new String[]{HOME,"https://retail.store.example/"}){WebResourceResponse r=client.shouldInterceptRequest(w,request(u,true)); assertEquals("text/html",r.getMimeType()); assertTrue(new String(r.getData().readAllBytes(),UTF_8).contains("MH_RETAIL_NATIVE_PORT"));}
    // A missing file, a parent-directory path and an encoded backslash all get an empty, uncached
    // 404 instead of falling through to the network.
    for(String u:new String[]{HOME+"missing.js",HOME+"../index.html","https://retail.store.example/web%5Cindex.html"}){WebResourceResponse r=client.shouldInterceptRequest(w,request(u,false)); assertEquals(404,r.getStatusCode()); assertEquals("no-store",r.getResponseHeaders().get("Cache-Control")); assertEquals(0,r.getData().available());}
    // A different scheme, host or explicit port returns null, so the WebView fetches those itself.
    for(String u:new String[]{"http://retail.store.example/","https://other.example/","https://retail.store.example:8443/"}) assertNull(client.shouldInterceptRequest(w,request(u,true)));
  }

  @Test public void linksRouteToAppOtherAppsOrToast(){
    // Returning false keeps these trusted pages inside the WebView.
    for(String p:new String[]{"/__mh_play__/","/__mh_play__/index.html","/__mh_play__/retailer.html","/retailer.html"}) assertFalse(client.shouldOverrideUrlLoading(w,request("https://retail.store.example"+p,true)));
    assertTrue(client.shouldOverrideUrlLoading(w,request("tel:01700000000",true)));
    assertEquals(Uri.parse("tel:01700000000"),shadowOf(a).getNextStartedActivity().getData());
    // A foreign https page is blocked with a toast and no activity is started.
    assertTrue(client.shouldOverrideUrlLoading(w,request("https://other.example/__mh_play__/",true)));
    assertNull(shadowOf(a).getNextStartedActivity()); assertEquals("এই লিংক অ্যাপ থেকে খোলা যাবে না।",ShadowToast.getTextOfLatestToast());
    // A download from the trusted host starts nothing, while the wa.me one below is handed to
    // another app.
    sw.getDownloadListener().onDownloadStart("https://retail.store.example/memo.pdf","ua","","application/pdf",1);
    assertNull(shadowOf(a).getNextStartedActivity());
    sw.getDownloadListener().onDownloadStart("https://wa.me/8801700000000","ua","","text/html",1);
    assertEquals("wa.me",shadowOf(a).getNextStartedActivity().getData().getHost());
    // From here Robolectric only starts activities that resolve, so mailto finds no handler and
    // the no-app toast is shown.
    shadowOf(a.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(w,request("mailto:shop@example.com",true)));
    assertEquals("এই কাজের জন্য উপযুক্ত অ্যাপ পাওয়া যায়নি।",ShadowToast.getTextOfLatestToast());
  }

  @Test public void trustedPageLoadGetsPortThatNextPageStartCloses(){
    // Only a finished trusted page gets a port; the next page start closes it, so an old page
    // can't keep talking to the app.
    client.onPageFinished(w,"https://other.example/"); assertTrue(sw.getCreatedPorts().isEmpty());
    client.onPageFinished(w,HOME); RoboWebMessagePort[] p=sw.getCreatedPorts().get(0);
    assertNotNull(p[0].getWebMessageCallback()); assertFalse(p[0].isClosed());
    client.onPageStarted(w,HOME,null); assertTrue(p[0].isClosed());
  }

  @Test public void printsMemo(){
    // Under Robolectric the print path ends in a log about the missing print feature; no toast
    // shows it didn't fail as a bad message.
    ShadowLog.clear(); send("{\"action\":\"print\"}");
    assertTrue(ShadowLog.getLogs().stream().anyMatch(l->l.msg.contains("android.software.print")));
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test public void sharesMemoText(){
    send("{\"action\":\"shareText\",\"text\":\"মোট ৫০০ টাকা\"}");
    assertEquals("মোট ৫০০ টাকা",chosen().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void sharesFileThroughExportsProvider() throws Exception{
    // The space and slash in the name become underscores, giving "memo_1_a.txt".
    send("{\"action\":\"shareFile\",\"name\":\"memo 1/a.txt\",\"mime\":\"text/plain\",\"base64\":\""+base64("মেমো")+"\"}");
    Intent i=chosen(); Uri u=i.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://com.velmelor.retail.exports/memo_1_a.txt",u.toString()); assertEquals("text/plain",i.getType());
    try(java.io.InputStream in=a.getContentResolver().openInputStream(u)){assertEquals("মেমো",new String(in.readAllBytes(),UTF_8));}
    // The size column is the UTF-8 length of the four-code-point text, 4 × 3 = 12 bytes.
    try(android.database.Cursor c=a.getContentResolver().query(u,null,null,null,null)){assertTrue(c.moveToFirst()); assertEquals("memo_1_a.txt",c.getString(0)); assertEquals("মেমো".getBytes(UTF_8).length,c.getLong(1));}
    assertEquals("text/plain",a.getContentResolver().getType(u));
  }

  @Test public void savesFileIntoPickedDocument(){
    send("{\"action\":\"saveFile\",\"name\":\"memo.txt\",\"mime\":\"text/plain\",\"base64\":\""+base64("মেমো")+"\"}");
    Intent pick=shadowOf(a).getNextStartedActivity(); assertEquals(Intent.ACTION_CREATE_DOCUMENT,pick.getAction()); assertEquals("memo.txt",pick.getStringExtra(Intent.EXTRA_TITLE));
    // The output stream must be registered before the result arrives so that the activity's write
    // lands in the buffer.
    Uri doc=Uri.parse("content://documents/memo.txt"); ByteArrayOutputStream out=new ByteArrayOutputStream(); shadowOf(a.getContentResolver()).registerOutputStream(doc,out);
    shadowOf(a).receiveResult(pick,Activity.RESULT_OK,new Intent().setData(doc));
    assertEquals("মেমো",out.toString(UTF_8)); assertEquals("ফাইল সেভ হয়েছে।",ShadowToast.getTextOfLatestToast());
  }

  @Test public void badFileMessagesEndInErrorToastAndUnknownActionsDoNothing(){
    // An unknown action starts nothing and shows no toast.
    send("{\"action\":\"dance\"}"); assertNull(shadowOf(a).getNextStartedActivity()); assertNull(ShadowToast.getTextOfLatestToast());
    // A lone Base64 character can't be decoded, so the save ends in the error toast instead of a
    // document picker.
    send("{\"action\":\"saveFile\",\"name\":\"memo.txt\",\"base64\":\"A\"}");
    assertNull(shadowOf(a).getNextStartedActivity()); assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ফাইলের কাজ সম্পূর্ণ হয়নি: "));
  }

  @Test public void uploadReturnsPickedFilesOrNull(){
    // Android's WebView provider is missing under Robolectric; FileChooserParams.parseResult goes through it
    Object statics=Proxy.newProxyInstance(getClass().getClassLoader(),new Class<?>[]{WebViewFactoryProvider.Statics.class},(p,m,x)->"parseFileChooserResult".equals(m.getName())&&(int)x[0]==Activity.RESULT_OK?new Uri[]{((Intent)x[1]).getData()}:null);
    // Every provider method returns the statics proxy; the finally block restores null so later
    // tests see no provider.
    ReflectionHelpers.setStaticField(WebViewFactory.class,"sProviderInstance",Proxy.newProxyInstance(getClass().getClassLoader(),new Class<?>[]{WebViewFactoryProvider.class},(p,m,x)->statics));
    try{
      WebChromeClient.FileChooserParams params=new WebChromeClient.FileChooserParams(){public int getMode(){return MODE_OPEN;} public String[] getAcceptTypes(){return new String[]{"*/*"};} public boolean isCaptureEnabled(){return false;}
        public CharSequence getTitle(){return null;} public String getFilenameHint(){return null;} public Intent createIntent(){return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");}};
      List<Uri[]> got=new ArrayList<>();
      // A second chooser while the first is pending answers the first callback with null.
      assertTrue(chrome.onShowFileChooser(w,got::add,params)); assertTrue(chrome.onShowFileChooser(w,got::add,params)); assertNull(got.get(0));
      // The first pick intent is discarded; only the second, still-pending one receives the
      // result.
      shadowOf(a).getNextStartedActivity(); Intent pick=shadowOf(a).getNextStartedActivity(); Uri file=Uri.parse("content://documents/photo.jpg");
      shadowOf(a).receiveResult(pick,Activity.RESULT_OK,new Intent().setData(file)); assertArrayEquals(new Uri[]{file},got.get(1));
      // A cancelled pick gives the callback null.
      assertTrue(chrome.onShowFileChooser(w,got::add,params)); shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(),Activity.RESULT_CANCELED,null); assertNull(got.get(2));
    }finally{ReflectionHelpers.setStaticField(WebViewFactory.class,"sProviderInstance",null);}
  }

  /**
   * Fake permission request that records "grant" or "deny" in answer so tests can see how the
   * activity replied.
   */
  static class Camera extends PermissionRequest{
    final Uri origin; final String[] resources; String answer;
    Camera(String origin,String... resources){this.origin=Uri.parse(origin); this.resources=resources;}
    public Uri getOrigin(){return origin;} public String[] getResources(){return resources;} public void grant(String[] r){answer="grant";} public void deny(){answer="deny";}
  }

  @Test public void cameraRequestAsksPermissionAndOffersSettingsWhenDenied(){
    // Audio from the trusted origin and video from a foreign origin are both denied at once.
    Camera other=new Camera("https://retail.store.example",PermissionRequest.RESOURCE_AUDIO_CAPTURE); chrome.onPermissionRequest(other); assertEquals("deny",other.answer);
    Camera foreign=new Camera("https://other.example",PermissionRequest.RESOURCE_VIDEO_CAPTURE); chrome.onPermissionRequest(foreign); assertEquals("deny",foreign.answer);
    Camera ok=new Camera("https://retail.store.example",PermissionRequest.RESOURCE_VIDEO_CAPTURE); chrome.onPermissionRequest(ok);
    // Trusted video makes the activity ask for the camera with request code 103 and leaves the
    // request open until the result.
    assertEquals(103,shadowOf(a).getLastRequestedPermission().requestCode); assertNull(ok.answer);
    a.onRequestPermissionsResult(103,new String[]{Manifest.permission.CAMERA},new int[]{PackageManager.PERMISSION_GRANTED}); assertEquals("grant",ok.answer);
    Camera no=new Camera("https://retail.store.example",PermissionRequest.RESOURCE_VIDEO_CAPTURE); chrome.onPermissionRequest(no);
    // A denied result refuses the page and opens a dialog whose positive button leads to the app's
    // settings screen.
    a.onRequestPermissionsResult(103,new String[]{Manifest.permission.CAMERA},new int[]{PackageManager.PERMISSION_DENIED}); assertEquals("deny",no.answer);
    click(AlertDialog.BUTTON_POSITIVE); assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,shadowOf(a).getNextStartedActivity().getAction());
  }

  @Test public void alertAndConfirmAnswerThePage(){
    // The alert's positive button confirms; the confirm's negative button cancels, so getResult is
    // false.
    JsResult alert=new JsResult(r->{}); assertTrue(chrome.onJsAlert(w,HOME,"সেভ হয়েছে",alert)); click(AlertDialog.BUTTON_POSITIVE); assertTrue(alert.getResult());
    JsResult confirm=new JsResult(r->{}); assertTrue(chrome.onJsConfirm(w,HOME,"মুছবেন?",confirm)); click(AlertDialog.BUTTON_NEGATIVE); assertFalse(confirm.getResult());
  }

  @Test public void backAsksPageThenOffersToClose(){
    // Back first asks the page through JavaScript; "true" means the page handled it and no dialog
    // appears.
    a.onBackPressed(); sw.getLastEvaluatedJavascriptCallback().onReceiveValue("true"); assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // "false" brings up the close dialog, and its positive button finishes the activity.
    a.onBackPressed(); sw.getLastEvaluatedJavascriptCallback().onReceiveValue("false"); click(AlertDialog.BUTTON_POSITIVE); assertTrue(a.isFinishing());
  }

  @Test public void mainFrameErrorOffersRetryHome(){
    WebResourceError e=new WebResourceError(){public int getErrorCode(){return WebViewClient.ERROR_HOST_LOOKUP;} public CharSequence getDescription(){return "offline";}};
    // An error on a subresource is ignored.
    client.onReceivedError(w,request(HOME+"app.js",false),e); assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // After another page is loaded, a main-frame error shows a dialog whose positive button
    // reloads the home URL.
    w.loadUrl("https://retail.store.example/retailer.html"); client.onReceivedError(w,request(HOME,true),e); click(AlertDialog.BUTTON_POSITIVE);
    assertEquals(HOME,sw.getLastLoadedUrl());
  }
}
