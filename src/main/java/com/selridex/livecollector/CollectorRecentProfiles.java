/*
 * Keeps the latest stats for up to 20 players, built from captured player-stats messages and shown
 * as a text summary. Live captures arrive through captured, and replayed upload batches arrive
 * through batch, whose website flag marks the pass as a confirmation. Both paths go through
 * observe to row, which merges each key's value with the time it was seen and records
 * confirmations only for values that still match. All entry points lock the instance, and observe
 * and row rely on that lock because they touch the shared map directly.
 */
package com.selridex.livecollector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CollectorRecentProfiles {
    /**
     * Index 0 must be a non-blank string and the rest non-negative whole numbers, and indices 3 to
     * 7 are the five breakdown entries that display counts out of 5.
     */
    private static final String[] KEYS = {"name","migratePower","power","buildingPower",
            "sciencePower","armyPower","heroPower","tankPower"};
    /**
     * Keyed by uid; row keeps it at no more than 20 entries by evicting the player with the
     * smallest last time.
     */
    private final LinkedHashMap<String,Player> players = new LinkedHashMap<>();

    synchronized void clear() { players.clear(); }

    /**
     * Live messages are never confirmations; queued records whether the capture made it into the
     * upload queue, and a body that is not valid JSON is dropped.
     */
    void captured(CollectorProtocol.Message m, boolean queued) {
        synchronized(this) {
            if (!"sanitized-player-stats-v1".equals(m.encoding)) return;
            try { JSONObject b=new JSONObject(m.body); long at=m.observedAt; observe(m.command,b,at,false,queued);}
            catch (JSONException ignored) { }
        }
    }
    /**
     * Returns the highest observed_at_ms read across all messages, profile or not; if
     * decompression or parsing fails part way, it returns the highest value read before the
     * failure, or 0.
     */
    synchronized long batch(CollectorBatchQueue.Batch batch, boolean website) {
        long latest=0;
        try (GZIPInputStream in=new GZIPInputStream(new ByteArrayInputStream(batch.gzip))) {
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            // The limit is checked before each write, so the buffer never grows past
            // MAX_BATCH_BYTES.
            byte[] b=new byte[4096]; int n; while((n=in.read(b))!=-1){if(out.size()+n>CollectorBatchQueue.MAX_BATCH_BYTES)throw new IOException("Batch limit"); out.write(b,0,n);} 
            JSONArray a=new JSONObject(out.toString(StandardCharsets.UTF_8.name())).getJSONArray("messages");
            for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i); long at=o.getLong("observed_at_ms"); latest=Math.max(latest,at); if("sanitized-player-stats-v1".equals(o.optString("body_encoding")))observe(o.getString("command"),o.getJSONObject("body"),at,website,true);} 
        } catch (IOException | JSONException ignored) { }
        return latest;
    }
    /**
     * Timestamps of 0 or less are skipped; a single-profile command yields one full-profile row, a
     * multi-user command yields one summary row per object in uids, and other commands are
     * ignored.
     */
    private void observe(String c,JSONObject b,long at,boolean confirmed,boolean queued)throws JSONException{
        if(at<=0)return; if("get.new.user.info".equals(c))row(b,at,true,confirmed,queued);
        else if("get.user.info.multi".equals(c)){JSONArray u=b.optJSONArray("uids");if(u!=null)for(int i=0;i<u.length();i++){JSONObject o=u.optJSONObject(i);if(o!=null)row(o,at,false,confirmed,queued);}}}
    private void row(JSONObject r,long at,boolean profile,boolean confirmed,boolean queued){
        // Rows whose uid is not a String passing the uid check are dropped.
        Object uo=r.opt("uid"); if(!(uo instanceof String)||!CollectorIntelligence.uid(uo))return; String u=(String)uo;
        // A confirmation never creates a player, and a value is confirmed only if its time and
        // text equal the stored ones; for example, "500" captured at 1000 and then "600" at 2000
        // leaves a confirmation of "500" at 1000 without effect. Only Integer or Long counts are
        // accepted, and fractional numbers are skipped. A newly added player can be evicted at
        // once if its time is the oldest of the 21.
        Player p=players.get(u); if(p==null&&confirmed)return; if(p==null){p=new Player(u);players.put(u,p);} if(at>=p.last){p.last=at;if(!confirmed)p.latestQueued=queued;} if(confirmed)p.confirmedAt=Math.max(p.confirmedAt,at); boolean adv=false; for(int i=0;i<KEYS.length;i++){Object v=r.opt(KEYS[i]);boolean ok=i==0?(v instanceof String&&!((String)v).trim().isEmpty()):((v instanceof Integer||v instanceof Long)&&((Number)v).longValue()>=0L); if(!ok)continue; if(i>=3)adv=true; if(!confirmed&&at>=p.valueAt[i]){p.values[i]=v.toString();p.valueAt[i]=at;} if(confirmed&&at==p.valueAt[i]&&v.toString().equals(p.values[i]))p.valueConfirmedAt[i]=Math.max(p.valueConfirmedAt[i],at);} if(profile&&adv)p.fullAt=Math.max(p.fullAt,at); if(players.size()>20){Player oldest=Collections.min(players.values(),Comparator.comparingLong(x->x.last)); players.remove(oldest.uid);} }
    synchronized String display(){
        // "Website confirmed" needs every stored value confirmed at its own time, a confirmation
        // no older than the last capture, and the latest live capture queued.
        if(players.isEmpty())return "No profiles captured yet. Open a player profile in Last Z while collection is running."; List<Player>l=new ArrayList<>(players.values()); l.sort((a,b)->Long.compare(b.last,a.last)); StringBuilder s=new StringBuilder(); for(Player p:l){ if(s.length()>0)s.append("\n\n"); s.append(p.values[0]==null?"UID "+p.uid:p.values[0]+"  |  UID "+p.uid); int known=0; boolean released=true; for(int i=0;i<KEYS.length;i++){if(i>=3&&p.values[i]!=null)known++; if(p.values[i]!=null&&p.valueConfirmedAt[i]<p.valueAt[i])released=false;} s.append("\n").append(released&&p.confirmedAt>=p.last&&p.latestQueued?"Website confirmed":p.latestQueued?"Captured - not yet confirmed by website":"Captured - could not queue; open profile again");
            s.append("\nIdentity: ").append(p.values[0]==null?"UID only":"name + UID");
            s.append("\nMigration: ").append(p.values[1]==null?"not captured":p.values[1]).append("  |  Total power: ").append(p.values[2]==null?"not captured":p.values[2]);
            s.append("\nPower breakdown: ").append(known).append("/5 captured");
            s.append("\n").append(p.fullAt>0?"Full-profile details observed":"Summary only; full-profile details not observed");
            // The hint appears whenever a breakdown value, the migration value or the total power
            // is missing.
            s.append("\nLast capture: ").append(Instant.ofEpochMilli(p.last)); if(known<5||p.values[1]==null||p.values[2]==null)s.append("\nOpen this player's full profile / power details to capture missing values.");
        } return s.toString();
    }
    /**
     * The value arrays run parallel to KEYS, and latestQueued starts true so a player seen only in
     * batches is not reported as unqueued.
     */
    private static final class Player{final String uid;long last;long fullAt;long confirmedAt;boolean latestQueued=true;final String[]values=new String[KEYS.length];final long[]valueAt=new long[KEYS.length];final long[]valueConfirmedAt=new long[KEYS.length];Player(String u){uid=u;}}
}
