/*
 * Gathers message JSON into a pending list, seals it into gzip-compressed JSON envelope batches
 * and holds those in a bounded first-in-first-out queue for upload, optionally mirrored to one
 * file per batch in a folder. add fills the pending list and flushes when size or count limits are
 * reached, while flushDue flushes a pending list open for two seconds. ready hands out the head
 * batch once its backoff has passed, and acknowledge, reject or retry then settle it. Every
 * removal path lowers bytes and deletes the batch file through forget, and all shared state is
 * guarded by the instance lock.
 */
package com.selridex.livecollector;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

final class CollectorBatchQueue {
    static final int MAX_BATCH_BYTES = 128 * 1024;
    static final int MAX_QUEUE_BYTES = 512 * 1024;
    static final int MAX_BATCHES = 16;
    static final long MAX_AGE_MS = 10L * 60L * 1000L;
    final ArrayDeque<Batch> queue=new ArrayDeque<>();
    private final List<String> pending=new ArrayList<>();
    /**
     * pendingBytes adds one byte per message for the joining comma; bytes is the compressed size
     * of all queued batches.
     */
    private int pendingBytes,bytes;
    private long firstObserved,lastObserved,openedAt;
    long bytesUploaded,rejected,acknowledged,dropped;
    private File folder;
    private boolean storageFailed;
    synchronized boolean add(CollectorProtocol.Message message,String version,long now) throws Exception {
        // 1024 bytes of each batch are kept free for the envelope around the messages
        expirePending(now); String json=message.json(); int n=json.getBytes(StandardCharsets.UTF_8).length;
        if(n>MAX_BATCH_BYTES-1024){dropped++;return false;}
        // Flushing happens before the new message is added, so it opens the next batch: with
        // 129000 pending bytes and n of 2000, 131000 exceeds 130048 and the old batch is sealed
        // first.
        if(pendingBytes+n>MAX_BATCH_BYTES-1024 || pending.size()==32)flush(version,now);
        // firstObserved and openedAt are set only when a batch opens, so the two-second and age
        // timers run from its first message.
        if(pending.isEmpty()){firstObserved=message.observedAt;openedAt=now;} pending.add(json); pendingBytes+=n+1;lastObserved=message.observedAt; return true;
    }
    synchronized void flushDue(String version,long now) throws Exception{expire(now); if(!pending.isEmpty() && now-openedAt>=2000)flush(version,now);}
    synchronized void flush(String version,long now) throws Exception{
        expirePending(now); if(pending.isEmpty())return; expire(now);
        // Expiring queued batches first frees room that the limit check below can use for this
        // batch.
        String id=UUID.randomUUID().toString(); String raw="{\"protocol_version\":1,\"privacy_schema\":1,\"apk_version\":"+CollectorProtocol.quote(version)+",\"batch_id\":"+CollectorProtocol.quote(id)+",\"first_observed_at_ms\":"+firstObserved+",\"last_observed_at_ms\":"+lastObserved+",\"messages\":["+String.join(",",pending)+"]}"; ByteArrayOutputStream out=new ByteArrayOutputStream(); try(GZIPOutputStream gz=new GZIPOutputStream(out)){gz.write(raw.getBytes(StandardCharsets.UTF_8));}
        // A full queue drops the whole sealed batch, counted per message, and nothing is written
        // to disk.
        byte[] body=out.toByteArray(); if(queue.size()>=MAX_BATCHES || bytes+body.length>MAX_QUEUE_BYTES){dropped+=pending.size();}else{Batch b=new Batch(id,body,now,pending.size());queue.add(b);bytes+=body.length;save(b);}
        pending.clear(); pendingBytes=0;
    }
    /**
     * Only the head is checked, which relies on batches being queued oldest first.
     */
    synchronized void expire(long now){ while(!queue.isEmpty() && now-queue.peek().createdAt>=MAX_AGE_MS){Batch old=queue.remove(); bytes-=old.gzip.length; dropped+=old.messages; forget(old);}}
    private void expirePending(long now){if(!pending.isEmpty() && now-openedAt>=MAX_AGE_MS){dropped+=pending.size();pending.clear();pendingBytes=0;}}
    /**
     * Only the head is offered, so a batch waiting on backoff holds back every later batch.
     */
    synchronized Batch ready(long now){expire(now); Batch b=queue.peek();return b==null||now<b.nextAttempt?null:b;}
    synchronized boolean contains(Batch b){return queue.contains(b);}
    /**
     * A duplicate status counts as delivered, because the receiver already holds that batch id.
     */
    boolean acknowledge(Batch batch,String ack,String status,boolean matched){synchronized(this){if(!matched||!batch.id.equals(ack)||!contains(batch)||(!"accepted".equals(status)&&!"duplicate".equals(status)))return false;queue.remove(batch);bytes-=batch.gzip.length;forget(batch);acknowledged++;bytesUploaded+=batch.gzip.length;return true;}}
    synchronized void reject(Batch b){if(queue.remove(b)){bytes-=b.gzip.length;forget(b);rejected++;}}
    /**
     * Backoff doubles from two seconds at the first retry and is capped at 60 seconds from the
     * sixth; jitter scales it by 0.75 to 1.25, so 0.5 leaves it unchanged, and the eighth retry
     * drops the batch.
     */
    synchronized void retry(Batch b,long now,double jitter_0_1){if(!contains(b))return;b.attempts++;if(b.attempts>=8){queue.remove(b);bytes-=b.gzip.length;dropped+=b.messages;forget(b);return;}long base=Math.min(60_000L,1_000L<<Math.min(b.attempts,6));double jitter=0.75+Math.max(0,Math.min(1,jitter_0_1))*0.5;b.nextAttempt=now+(long)(base*jitter);}
    /**
     * Unbinding the folder leaves any saved batch files on disk.
     */
    synchronized void clear(){folder=null;storageFailed=false;queue.clear();pending.clear();pendingBytes=bytes=0;bytesUploaded=rejected=acknowledged=dropped=0;}
    synchronized int depth(){return queue.size();} synchronized int bytes(){return bytes;} synchronized int pendingCount(){return pending.size();}
    synchronized List<Batch> snapshot(){return new ArrayList<>(queue);}
    synchronized boolean storageFailed(){return storageFailed;}
    synchronized int waitingMessages(){int n=0;for(Batch b:queue)n+=b.messages;return n;}
    /**
     * Loads the batches saved in folder (one file per batch, named by its id), dropping those past
     * MAX_AGE_MS or beyond the queue limits, and from then on saves each new batch there and
     * deletes it once it is acknowledged, rejected or dropped. Unreadable files are deleted.
     */
    synchronized void bind(File folder,long now) throws IOException {
        // The folder stays unbound until loading finishes, so a thrown exception leaves the queue
        // unbound.
        this.folder=null;
        if(!folder.isDirectory()&&!folder.mkdirs())throw new IOException("Queue folder unavailable");
        File[] files=folder.listFiles(); if(files==null)throw new IOException("Queue folder unreadable");
        List<Batch> loaded=new ArrayList<>();
        for(File file:files){
            String name=file.getName();
            // This also removes any leftover .tmp file from an interrupted save.
            if(!name.endsWith(".batch")){delete(file);continue;}
            try(DataInputStream in=new DataInputStream(new FileInputStream(file))){
                // Each file holds the creation time, message count, byte length and gzip bytes,
                // with nothing after them.
                long created=in.readLong(); int messages=in.readInt(); int length=in.readInt();
                if(messages<=0||length<=0||length>MAX_QUEUE_BYTES)throw new IOException("Bad batch file");
                byte[] gzip=new byte[length]; in.readFully(gzip); if(in.read()!=-1)throw new IOException("Bad batch file");
                // The id is the file name without its six-character ".batch" suffix.
                Batch b=new Batch(name.substring(0,name.length()-6),gzip,created,messages);
                if(now-created>=MAX_AGE_MS){dropped+=messages;delete(file);}else loaded.add(b);
            }catch(IOException e){delete(file);}
        }
        loaded.sort(Comparator.comparingLong(b->b.createdAt));
        // Loaded batches join any already queued; those beyond the limits are dropped and their
        // files deleted.
        for(Batch b:loaded){if(queue.size()>=MAX_BATCHES||bytes+b.gzip.length>MAX_QUEUE_BYTES){dropped+=b.messages;delete(new File(folder,b.id+".batch"));}else{queue.add(b);bytes+=b.gzip.length;}}
        this.folder=folder;
    }
    /** Written to a temporary file first, so a crash never leaves half a batch under its name. */
    private void save(Batch b){
        if(folder==null)return; File tmp=new File(folder,b.id+".tmp");
        try(DataOutputStream out=new DataOutputStream(new FileOutputStream(tmp))){out.writeLong(b.createdAt);out.writeInt(b.messages);out.writeInt(b.gzip.length);out.write(b.gzip);}
        catch(IOException e){tmp.delete();storageFailed=true;return;}
        // A failed rename keeps the batch queued in memory but flags storage as failed.
        if(!tmp.renameTo(new File(folder,b.id+".batch"))){tmp.delete();storageFailed=true;}
    }
    private void forget(Batch b){if(folder!=null)delete(new File(folder,b.id+".batch"));}
    /**
     * A file already gone is not treated as a failure.
     */
    private void delete(File file){if(!file.delete()&&file.exists())storageFailed=true;}
    /**
     * attempts and nextAttempt change under the queue lock; a nextAttempt of zero makes the batch
     * ready at once.
     */
    static final class Batch{final String id;final byte[] gzip;final long createdAt;final int messages;int attempts;long nextAttempt;Batch(String i,byte[] g,long c,int m){id=i;gzip=g;createdAt=c;messages=m;}}
}
