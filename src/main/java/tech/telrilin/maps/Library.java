/*
 * Manages an on-device map store. A singleton picks a storage root and loads a JSON manifest that
 * names content-addressed object files. It opens memory-mapped tile indexes for the imagery and
 * vector layers and, when the manifest has one, the elevation layer. Index.find and Index.best
 * binary-search those indexes and return a Tile holding a pack file, byte range and resolution,
 * which bytes then reads. refresh reloads the manifest only when its modification time changes,
 * and a throttled background thread tracks disk usage. status gathers all of this into one JSON
 * string, network access needs validated Wi-Fi, and retainCompletedSnapshots deletes object files
 * no manifest still references.
 */
package tech.telrilin.maps;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class Library {
    /**
     * status reports LIMIT as storageLimitBytes.
     */
    public static final long LIMIT=100_000_000_000L, DATA_LIMIT=99_463_129_088L;
    public static final long RESERVE=5_368_709_120L;
    /**
     * openWifi prefixes every request path with this base; the dme.server system property points
     * it, and the app's other servers, at another host.
     */
    public static final String SOURCE=System.getProperty("dme.server","https://tiles.example");
    private static Library instance;

    public final Context context;
    public final File root,objects;
    public final SharedPreferences prefs;
    /**
     * Shown by status unless the paused preference is set. The constructor replaces it once
     * base.sqlite exists, and refresh replaces it when a manifest fails to load.
     */
    public volatile String message="Wi-Fi \u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u1019\u103e\u102f\u1000\u102d\u102f \u1005\u1031\u102c\u1004\u1037\u103a\u1014\u1031\u101e\u100a\u103a";
    /**
     * Reported as-is by status; the shown code never assigns these after construction.
     */
    public volatile long generation=0,completed,total;
    public volatile boolean running=false,preview=false,storageBlocked=false;
    /**
     * Modification time of the manifest last loaded successfully; 0 means none loaded yet.
     */
    private long manifestTime=0;
    /**
     * measuredBytes stays -1 until the first scan finishes. storageMeasuredAt is wall-clock time
     * for display, while storageScanElapsed uses the monotonic clock so throttling ignores clock
     * changes.
     */
    private volatile long measuredBytes=-1,storageMeasuredAt=0,storageScanElapsed=0;
    /**
     * Set by compareAndSet so at most one measuring thread runs at a time.
     */
    private final AtomicBoolean storageMeasuring=new AtomicBoolean(false);
    public volatile JSONObject manifest; public volatile Index imagery,vector,elevation;

    private Library(Context c){
        // Falls back to internal files when there is no external media directory or its first
        // entry is null.
        context=c; File[] dirs=c.getExternalMediaDirs(); File base=dirs.length>0&&dirs[0]!=null?dirs[0]:c.getFilesDir();
        root=new File(base,"Maps"); objects=new File(root,"objects"); objects.mkdirs(); prefs=c.getSharedPreferences("maps",0);
        // Recovery runs before refresh, so the first manifest read sees whatever state recovery
        // leaves on disk.
        preview=prefs.getBoolean("preview",false); SnapshotCommit.recover(this); refresh(); requestStorageMeasure();
        if(new File(root,"base.sqlite").isFile())message="\u101e\u102d\u1019\u103a\u1038\u1015\u103c\u102e\u1038 Satellite \u1015\u102f\u1036\u1019\u103b\u102c\u1038 \u1021\u101e\u1004\u1037\u103a\u101b\u103e\u102d\u101e\u100a\u103a \u00b7 Wi-Fi \u101b\u1001\u103b\u102d\u1014\u103a \u1021\u1015\u103a\u1012\u102d\u1010\u103a\u1005\u1005\u103a\u1019\u100a\u103a";
    }
    /** Rescans storage usage on a background thread at most once a minute. */
    private void requestStorageMeasure() {
        long currentTime = SystemClock.elapsedRealtime();
        // Skips the scan when the last result is under 60 seconds old or a scan is already in
        // flight. The compareAndSet is evaluated last, so the flag is claimed only when a scan
        // will actually start.
        if ((measuredBytes >= 0 && currentTime - storageScanElapsed < 60_000) ||
                !storageMeasuring.compareAndSet(false, true)) return;
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                // A full recursive walk of root, so this runs at background priority off the
                // caller's thread.
                measuredBytes = size(root); storageMeasuredAt = System.currentTimeMillis();
                storageScanElapsed = SystemClock.elapsedRealtime();
            } finally { storageMeasuring.set(false); }
        }, "map-storage-measure").start();
    }

    /** Returns the last known scanned size and schedules a rescan when it is stale. */
    public JSONObject storageSnapshot() {
        requestStorageMeasure();
        JSONObject result = new JSONObject();
        try {
            // Before the first scan completes, bytes is JSON null rather than -1.
            result.put("bytes", measuredBytes >= 0 ? measuredBytes : JSONObject.NULL)
                    .put("measuredAt", storageMeasuredAt).put("measuring", storageMeasuring.get());
        } catch (Exception ignored) {}
        return result;
    }
    /**
     * Holds the application context so the singleton does not keep a caller's activity alive.
     */
    public static synchronized Library get(Context c){ if(instance==null)instance=new Library(c.getApplicationContext()); return instance; }
    /**
     * Takes the last path segment of the url, so "a/b/abc.idx" maps to objects/abc.idx. A url
     * without a slash is used whole, because lastIndexOf returns -1.
     */
    public File object(JSONObject o)throws Exception{ return new File(objects,o.getString("url").substring(o.getString("url").lastIndexOf('/')+1)); }
    public synchronized void refresh(){
        try{
            // A missing manifest keeps the current indexes, and an unchanged timestamp avoids
            // re-parsing.
            File m=new File(root,"manifest.json"); if(!m.isFile()||manifestTime==m.lastModified())return;
            JSONObject j=new JSONObject(read(m));
            // imagery and vector are required, so getJSONObject throws without them, while
            // elevation is optional.
            Index i=loadIndex(j.getJSONObject("imagery")),v=loadIndex(j.getJSONObject("vector"));
            Index e=j.optJSONObject("elevation")==null?null:loadIndex(j.getJSONObject("elevation"));
            // Fields are assigned only after every index opens. On failure the old snapshot stays
            // in place and manifestTime is unchanged, so the next call retries.
            manifest=j; imagery=i; vector=v; elevation=e; manifestTime=m.lastModified();
        }catch(Exception ignored){ message="\u1012\u1031\u1010\u102c\u1000\u102d\u102f \u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1014\u1031\u101e\u100a\u103a"; }
    }
    /** Forces the manifest and its indexes to be loaded again. */
    synchronized void reloadSnapshot() { manifestTime = -1; refresh(); }
    /**
     * Returns null while the index object is not yet on disk, so callers must expect a missing
     * layer.
     */
    private Index loadIndex(JSONObject x)throws Exception{ File i=object(x.getJSONObject("index")); return i.isFile()?new Index(i,x.getJSONArray("packs")):null; }
    /**
     * Preview forces offline. Only a validated active network counts, not one that is merely
     * connected.
     */
    public boolean online(){ if(preview)return false; ConnectivityManager c=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); NetworkCapabilities x=c.getNetworkCapabilities(c.getActiveNetwork()); return x!=null&&x.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED); }
    public boolean wifi(){ if(preview)return false;
        ConnectivityManager c=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); NetworkCapabilities x=c.getNetworkCapabilities(c.getActiveNetwork()); return x!=null&&x.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)&&x.hasTransport(NetworkCapabilities.TRANSPORT_WIFI); }
    /** Opens a connection over the active network only when it is validated Wi-Fi. */
    public HttpURLConnection openWifi(String path)throws IOException{
        if(preview)throw new IOException("Offline preview blocks network");
        ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network=cm.getActiveNetwork(); NetworkCapabilities caps=cm.getNetworkCapabilities(network);
        if(caps==null||!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)||!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))throw new IOException("Validated Wi-Fi required");
        // Opening through the Network object binds the connection to that validated Wi-Fi network.
        // The check happens only when the connection is opened.
        return(HttpURLConnection)network.openConnection(new URL(SOURCE+path));
    }
    public synchronized String status(){ refresh(); JSONObject j=new JSONObject();
        // Any exception in this block ends filling, and the fields put so far are returned.
        try{j.put("message",prefs.getBoolean("paused",false)?"\u101e\u102d\u1019\u103a\u1038\u1019\u103e\u102f \u1001\u100f\u101b\u1015\u103a\u1011\u102c\u1038\u101e\u100a\u103a":message).put("running",running).put("storageBlocked",storageBlocked).put("offlinePreview",preview).put("generation",generation).put("completedBytes",completed).put("totalBytes",total);
        j.put("baseBytes",new File(root,"base.sqlite").length()).put("searchCount",manifest==null?0:manifest.getJSONObject("search").getInt("count"));
        JSONObject extraPlaces=manifest==null?null:manifest.optJSONObject("extraPlaces");
        j.put("extraPlacesCount",extraPlaces==null?0:extraPlaces.optInt("count"))
            .put("extraPlacesRelease",extraPlaces==null?"":extraPlaces.optString("release"));
        j.put("lastChecked",prefs.getLong("lastCheck",0)).put("wifiOnly",true).put("storageLimitBytes",LIMIT)
            .put("freshTiles",FreshStore.get(this).count()).put("freshRevision",FreshStore.get(this).revision()).put("freshChecked",prefs.getLong("freshCheck",0));
        requestStorageMeasure();
        // Reports 0 rather than -1 before the first scan; the rescan request above runs
        // asynchronously, so this value may lag behind.
        j.put("usedBytes",Math.max(0,measuredBytes)).put("storageMeasuredAt",storageMeasuredAt).put("storageMeasuring",storageMeasuring.get());
        j.put("citySharedReady",CityPackages.get(this).sharedReady).put("cityPackages",CityPackages.get(this).status()).put("cityPackageMessage",CityPackages.get(this).note()).put("autoCheckMinutes",15)
            .put("baseReady",new File(root,"base.sqlite").isFile()).put("revision",manifest==null?"":manifest.optString("revision"));
        JSONObject hydro=manifest==null?null:manifest.optJSONObject("hydro");
        j.put("hydroReady",hydro!=null&&object(hydro.getJSONObject("sqlite")).isFile()).put("hydroPoints",hydro==null?0:hydro.optInt("points"));
        JSONObject terrainLayer=manifest==null?null:manifest.optJSONObject("elevation");
        int packs=0;
        if(terrainLayer!=null){ JSONArray terrainPacks=terrainLayer.getJSONArray("packs");
            // Counts only elevation packs whose object file already exists, which gives download
            // progress for that layer.
            for(int i=0;i<terrainPacks.length();i++) if(object(terrainPacks.getJSONObject(i)).isFile()) packs++; }
        j.put("elevationTiles",terrainLayer==null?0:terrainLayer.optInt("tiles")).put("elevationReadyPacks",packs)
            .put("elevationRevision",terrainLayer==null?"":terrainLayer.getJSONObject("index").optString("sha256"));}catch(Exception ignored){} return j.toString(); }

    /** Reads a whole file as UTF-8 text. */
    public static String read(File f)throws IOException{ try(InputStream in=new FileInputStream(f);ByteArrayOutputStream out=new ByteArrayOutputStream()){ byte[]b=new byte[65536];for(int n;(n=in.read(b))!=-1;)out.write(b,0,n); return out.toString("UTF-8"); } }
    /** Writes text through AtomicFile so a partial write never replaces the previous content. */
    public static void atomic(File target,String text)throws IOException{ target.getParentFile().mkdirs(); AtomicFile file=new AtomicFile(target); FileOutputStream stream=null;
        try{ stream=file.startWrite(); stream.write(text.getBytes(StandardCharsets.UTF_8)); file.finishWrite(stream); }
        catch(IOException error){ if(stream!=null)file.failWrite(stream); throw error; } }
    /**
     * Streams the file in 256 KiB chunks. x&255 keeps each byte unsigned, so the result is 64
     * lowercase hex characters.
     */
    public static String sha(File f)throws Exception{ MessageDigest d=MessageDigest.getInstance("SHA-256"); try(InputStream in=new FileInputStream(f)){ byte[]b=new byte[262144];for(int n;(n=in.read(b))!=-1;)d.update(b,0,n);} StringBuilder s=new StringBuilder(); for(byte x:d.digest())s.append(String.format(Locale.ROOT,"%02x",x&255)); return s.toString(); }
    /**
     * Recursive total. A plain or missing file contributes its length, 0 when missing, and an
     * unlistable directory adds nothing.
     */
    public static long size(File f){ if(!f.isDirectory())return f.length(); long t=0; File[] xs=f.listFiles(); if(xs!=null)for(File x:xs)t+=size(x); return t; }
    /** Deletes object files referenced by neither the active nor the last complete manifest, then records the active one as complete. */
    public void retainCompletedSnapshots(JSONObject active)throws Exception{
        Set<String>keep=new HashSet<>(); List<JSONObject>manifests=new ArrayList<>(); manifests.add(active);
        // The previous complete snapshot is kept as well, so files it needs survive while the
        // active one is still incomplete.
        File completeLedger=new File(root,"complete-manifest.json"); if(completeLedger.isFile())manifests.add(new JSONObject(read(completeLedger)));
        for(JSONObject candidate:manifests){
            List<JSONObject>references=new ArrayList<>(); for(String key:new String[]{"imagery","vector","elevation"})if(candidate.optJSONObject(key)!=null){ JSONObject layer=candidate.getJSONObject(key); references.add(layer.getJSONObject("index")); JSONArray packs=layer.getJSONArray("packs"); for(int i=0;i<packs.length();i++)references.add(packs.getJSONObject(i)); }
            // search and its sqlite are required in every manifest; hydro is optional.
            references.add(candidate.getJSONObject("search")); references.add(candidate.getJSONObject("search").getJSONObject("sqlite")); if(candidate.optJSONObject("hydro")!=null)references.add(candidate.getJSONObject("hydro").getJSONObject("sqlite"));
            for(JSONObject reference:references)keep.add(object(reference).getName());
        }
        // Only names shaped like 64 hex characters plus a known extension, with an optional .part,
        // are eligible. Any other file in objects is left alone.
        File[] children=objects.listFiles(); if(children!=null)for(File file:children)if(file.getName().matches("[a-f0-9]{64}\\.(bin|idx|sqlite|json)(\\.part)?")&&!keep.contains(file.getName()))file.delete();
        // The ledger is written after deletion. If the process stops partway, the old ledger still
        // protects its files on the next run.
        atomic(completeLedger,active.toString());
    }
    /**
     * The 16 MiB cap keeps the int cast exact. readFully throws if the pack is shorter than offset
     * plus length.
     */
    public static byte[]bytes(Tile t)throws IOException{ if(t.length>16777216)throw new IOException("Tile exceeds limit"); byte[]b=new byte[(int)t.length]; try(RandomAccessFile r=new RandomAccessFile(t.file,"r")){r.seek(t.offset);r.readFully(b);} return b; }
    /** Sorted 24-byte records: key=4^z+x*2^z+y, value=pack,offset,length,pixels,extension. */
    public class Index{
        /**
         * count is file length divided by 24, so trailing bytes short of a full record are
         * ignored.
         */
        final ByteBuffer data; final int count; final File[]files;
        Index(File indexFile,JSONArray p)throws Exception{ this(indexFile,p,objects); }
        /**
         * The mapping is read-only and little-endian. Pack files are re-rooted under base by name
         * alone, so index and packs may sit outside objects.
         */
        Index(File indexFile,JSONArray p, File base)throws Exception{ try(RandomAccessFile r=new RandomAccessFile(indexFile,"r")){data=r.getChannel().map(FileChannel.MapMode.READ_ONLY,0,r.length()).order(ByteOrder.LITTLE_ENDIAN);count=(int)(r.length()/24);} files=new File[p.length()]; for(int i=0;i<files.length;i++)files[i]=new File(base,object(p.getJSONObject(i)).getName()); }
        /**
         * Keys are unique per tile because level z occupies the range from 4^z to 2*4^z-1; for
         * example z=2, x=1, y=3 gives 16+4+3=23. The binary search requires records sorted by
         * ascending key.
         */
        Tile find(int z,int x,int y){ int l=0,h=count-1; double key=Math.pow(4,z)+x*Math.pow(2,z)+y; while(l<=h){int m=(l+h)>>>1,p=m*24; double k=data.getDouble(p);
            // Record layout from its start: a double key, then at +8 the pack, at +12 an unsigned
            // offset, at +16 an unsigned length, at +20 an unsigned short for pixels, and at +22
            // an extension byte. A bad pack number or absent pack file yields null.
            if(k==key){ int pack=data.getInt(p+8); if(pack<0||pack>=files.length||!files[pack].isFile())return null; Tile t=new Tile(); t.file=files[pack]; t.offset=Integer.toUnsignedLong(data.getInt(p+12)); t.length=Integer.toUnsignedLong(data.getInt(p+16)); t.pixels=Short.toUnsignedInt(data.getShort(p+20)); t.ext=data.get(p+22); t.sourceZ=z; return t; } if(k<key)l=m+1;else h=m-1; } return null; }
        /**
         * Checks the tile and its ancestors from min(z,20) down to 0, where d=2^(z-s) and x/d
         * gives the ancestor column. Quality is pixels per requested tile, so with a request at
         * z=12, 256 px found at z=12 and 512 px at z=11 both score 256. The strict > then keeps
         * the earlier, deeper tile.
         */
        Tile best(int z,int x,int y){ Tile answer=null; for(int s=Math.min(z,20);s>=0;s--){ int d=1<<(z-s); Tile t=find(s,x/d,y/d); if(t!=null){t.scale=d;t.quality=t.pixels/t.scale; if(answer==null||t.quality>answer.quality)answer=t;}} return answer; }
    }
    /**
     * scale and quality are set only by best; find leaves them at 0.
     */
    public static class Tile{ public File file; public long offset,length; public int pixels,ext,sourceZ; public double scale,quality; }
}
