/*
 * Fetches one route at a time over HTTP for the web page and hands back either the route JSON or a
 * small {"code":...} error object through window.dmeRouteResult. Every new request first cancels
 * the last one: it bumps the latest token, disconnects the open connection and empties the pending
 * queue. The single worker then checks consent, the profile, both endpoints against GeoFence and
 * network state. It spaces public requests 1.5 s apart and reads at most 4,000,000 bytes. Public
 * "Ok" results gain an attribution object under "dme". A result reaches the page only if its token
 * is still current.
 */
package tech.telrilin.maps;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

final class RoutingClient {
 /**
  * The code string is sent to the page unchanged as the error code.
  */
 private static final class RouteFailure extends IOException {
  final String code;
  RouteFailure(String c){super(c);code=c;}
 }
 /**
  * One worker thread and one queue slot: DiscardOldestPolicy lets a newer task replace one still
  * waiting.
  */
 private final MainActivity activity;private final AtomicLong latest=new AtomicLong();private volatile HttpURLConnection connection;private final ThreadPoolExecutor queue=new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<>(1),new ThreadPoolExecutor.DiscardOldestPolicy());
 /**
  * Starting at -1500 means the first public request computes a delay of at most zero and does not
  * wait.
  */
 private long lastPublicRequest=-1500;
 RoutingClient(MainActivity host){activity=host;}
 void cancel(){latest.incrementAndGet();HttpURLConnection c=connection;if(c!=null)c.disconnect();queue.getQueue().clear();}
 void request(double fromLat,double fromLon,double toLat,double toLon,String profile,long requestId){requestUsing(fromLat,fromLon,toLat,toLon,profile,requestId,false,false);}
 void requestPublic(double fromLat,double fromLon,double toLat,double toLon,String profile,boolean consent,long requestId){requestUsing(fromLat,fromLon,toLat,toLon,profile,requestId,true,consent);}
 private void requestUsing(double fromLat,double fromLon,double toLat,double toLon,String profile,long requestId,boolean publicRequest,boolean consent){
  // The token is read after cancel, so only this task matches it until the next request.
  cancel();long token=latest.get();
  queue.execute(()->{String body;int status=-1;HttpURLConnection previous=null;try{
   if(publicRequest&&!consent)throw new RouteFailure("ConsentRequired");
   if(!Arrays.asList("car","bicycle","pedestrian").contains(profile)||!GeoFence.get(activity).contains(fromLat,fromLon)||!GeoFence.get(activity).contains(toLat,toLon))throw new RouteFailure("InvalidEndpoints");
   if(!activity.library.online())throw new RouteFailure("NetworkRequired");
   // Keep at least 1.5 s between requests to the public routing service
   if(publicRequest){
    // Example: if the last public request was 400 ms ago, the delay is 1500-400 = 1100 ms of
    // sleep.
    long delay=1500-(SystemClock.elapsedRealtime()-lastPublicRequest);
    if(delay>0)Thread.sleep(delay);
   }
   // Checked after the sleep, because a newer request may have arrived meanwhile.
   if(token!=latest.get())throw new IOException("Cancelled");
   HttpURLConnection conn=(HttpURLConnection)new URL(RouteRequestPolicy.url(fromLat,fromLon,toLat,toLon,profile,publicRequest)).openConnection();
   // Redirects are not followed, so any 3xx becomes RoutingRedirectDenied below. The public
   // timestamp is taken before the response is awaited.
   previous=conn;connection=conn;conn.setConnectTimeout(15000);conn.setReadTimeout(30000);conn.setInstanceFollowRedirects(false);conn.setRequestProperty("Accept-Encoding","identity");conn.setRequestProperty("User-Agent","DME-map/2.22.0 (app.example; interactive routing)");if(publicRequest)lastPublicRequest=SystemClock.elapsedRealtime();
   status=conn.getResponseCode();
   if(status==404)throw new RouteFailure(publicRequest?"RoutingUnavailable":"BackendNotInstalled");
   if(status==429)throw new RouteFailure("RateLimited");
   if(status==401||status==403)throw new RouteFailure("RoutingAccessDenied");
   if(status>=300&&status<400)throw new RouteFailure("RoutingRedirectDenied");
   InputStream stream;
   if(status==200)stream=conn.getInputStream();
   else stream=conn.getErrorStream();
   try{
    if(stream==null)throw new IOException("Routing unavailable");
    try(ByteArrayOutputStream output=new ByteArrayOutputStream()){
     byte[] buffer=new byte[32768];
     for(int read; (read=stream.read(buffer))!=-1;){
      // Reading stops as soon as the request is superseded or the device goes offline.
      if(token!=latest.get()||!activity.library.online())throw new IOException("Cancelled");
      if(output.size()+read>4_000_000)throw new IOException("Route exceeds limit");
      output.write(buffer,0,read);
     }
     JSONObject json=new JSONObject(output.toString("UTF-8"));
     // Only a 200 response must carry code "Ok". Error bodies are forwarded as they are.
     if(status==200&&!"Ok".equals(json.optString("code")))throw new IOException("Invalid route");
     if(publicRequest&&"Ok".equals(json.optString("code")))json.put("dme",new JSONObject()
      .put("profile",profile)
      .put("provider","fossgis")
      .put("source","© OpenStreetMap contributors · FOSSGIS / OSRM")
      .put("license","ODbL-1.0")
      .put("liveTraffic",false)
      .put("offlineCalculation",false));
     body=json.toString();
    }
   }finally{if(stream!=null)stream.close();}
  }catch(Exception error){
   // JSON parse failures on a status of 500 or more count as ServiceUnavailable. Timeouts become
   // RoutingTimeout, and anything else, including cancellation, becomes Unavailable.
   String code=error instanceof RouteFailure?((RouteFailure)error).code:error instanceof SocketTimeoutException?"RoutingTimeout":error instanceof JSONException?(status>=500?"ServiceUnavailable":"InvalidRouteData"):"Unavailable";body="{\"code\":\""+code+"\"}";
  }finally{if(previous!=null)previous.disconnect();if(connection==previous)connection=null;}
  // The caller's requestId is echoed back so the page can match the result.
  String result=body;activity.runOnUiThread(()->{if(!activity.isDestroyed()&&token==latest.get())activity.web.evaluateJavascript("window.dmeRouteResult&&window.dmeRouteResult("+requestId+","+result+")",null);});});
 }
 /**
  * shutdownNow also interrupts a worker that is sleeping or blocked.
  */
 void close(){cancel();queue.shutdownNow();}
}
