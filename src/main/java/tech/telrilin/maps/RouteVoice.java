/*
 * Speaks route guidance through Android's text-to-speech engine, using only an installed voice
 * that needs no network, and reports the engine's state to the web page as JSON. The constructor
 * starts the engine. Its init callback attaches a progress listener and calls select, which picks
 * a voice from the stored preference. publish rebuilds the status JSON after every change and
 * pushes it to window.dmeRouteVoiceChanged on the UI thread. speak stays silent until select has
 * set a language, and close shuts the engine down for good.
 */
package tech.telrilin.maps;

import android.media.AudioAttributes;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class RouteVoice {
 private final MainActivity activity;
 private TextToSpeech tts;
 private volatile boolean initialized,closed;
 private volatile String language="",status="{\"ready\":false,\"message\":\"အသံစနစ် စစ်နေသည်\"}",event="idle";

 RouteVoice(MainActivity host){
  activity=host;
  tts=new TextToSpeech(host,status->{
   initialized=status==TextToSpeech.SUCCESS;
   if(initialized){
    tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){
     public void onStart(String id){event="speaking";publish();}
     public void onDone(String id){event="done";publish();}
     public void onError(String id){event="error";publish();}
    });
    select();
   }else publish();
  });
 }

 private void select(){
  if(!initialized||closed)return;
  String preferred=activity.library.prefs.getString("route-voice-language","auto");
  ArrayList<Voice> candidates=new ArrayList<>();
  Set<Voice> all=tts.getVoices();
  // Only voices that are installed and work without a network connection
  if(all!=null)for(Voice v:all)if(!v.isNetworkConnectionRequired()&&(v.getFeatures()==null||!v.getFeatures().contains("notInstalled")))candidates.add(v);
  // Sorting by name makes the pick repeatable when several voices share a language.
  candidates.sort(Comparator.comparing(Voice::getName));
  Voice selected=null;
  // With "auto", Burmese is tried before English: if the device has no "my" voice but two "en"
  // voices, the first English voice by name is chosen.
  for(String lang:"auto".equals(preferred)?new String[]{"my","en"}:new String[]{preferred}){
   for(Voice v:candidates)if(lang.equals(v.getLocale().getLanguage())){selected=v;break;}
   if(selected!=null)break;
  }
  // Cleared first, so a failed setVoice leaves no language, which keeps speak silent and reports
  // ready as false.
  language="";
  if(selected!=null&&tts.setVoice(selected)==TextToSpeech.SUCCESS)language=selected.getLocale().getLanguage();
  tts.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
  publish();
 }

 private void publish(){
  try{
   String message=language.isEmpty()?"စက်ထဲတွင် သင့်လျော်သော Offline အသံ မရသေးပါ":"my".equals(language)?"မြန်မာ Offline အသံ အသင့်ရှိသည်":"English Offline voice အသင့်ရှိသည် · မြန်မာညွှန်ကြားချက်ကို စာဖြင့်ပြမည်";
   status=new JSONObject().put("ready",initialized&&!language.isEmpty()&&!closed).put("language",language).put("offlineOnly",true).put("event",event).put("message",message).toString();
   // The lambda captures this local copy, so a later change to the field cannot alter the JSON
   // already being sent.
   String statusJson=status;
   activity.runOnUiThread(()->{if(!activity.isDestroyed()&&activity.web!=null)activity.web.evaluateJavascript("window.dmeRouteVoiceChanged&&window.dmeRouteVoiceChanged("+statusJson+")",null);});
  }catch(Exception ignored){}
 }

 String status(){return status;}
 /**
  * Values other than the three accepted ones are ignored. stop flushes current speech and
  * publishes a "stopped" event before the voice is chosen again.
  */
 void language(String value){if(!Arrays.asList("auto","my","en").contains(value))return;activity.library.prefs.edit().putString("route-voice-language",value).apply();stop();select();}

 void speak(String myanmar,String english){
  if(!initialized||closed||language.isEmpty())return;
  String text="my".equals(language)?myanmar:english;
  // Null, blank or over-700-character text for the active language is dropped.
  if(text==null||text.length()>700||text.trim().isEmpty())return;
  // QUEUE_FLUSH replaces whatever is being spoken. The id changes with each call.
  tts.speak(text,TextToSpeech.QUEUE_FLUSH,null,"dme-route-"+SystemClock.elapsedRealtime());
 }
 void stop(){if(tts!=null)tts.stop();event="stopped";publish();}
 /**
  * No status is published here. Clearing the language makes any later speak return at once.
  */
 void close(){closed=true;if(tts!=null){tts.stop();tts.shutdown();}language="";}
}
