package com.selridex.livecollector;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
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
    private int pendingBytes,bytes;
    private long firstObserved,lastObserved,openedAt;
    long bytesUploaded,rejected,acknowledged,dropped;
    synchronized void add(CollectorProtocol.Message message,String version,long now) throws Exception {
        // 1024 bytes of each batch are kept free for the envelope around the messages
        expirePending(now); String json=message.json(); int n=json.getBytes(StandardCharsets.UTF_8).length;
        if(n>MAX_BATCH_BYTES-1024){dropped++;return;}
        if(pendingBytes+n>MAX_BATCH_BYTES-1024 || pending.size()==32)flush(version,now);
        if(pending.isEmpty()){firstObserved=message.observedAt;openedAt=now;} pending.add(json); pendingBytes+=n+1;lastObserved=message.observedAt;
    }
    synchronized void flushDue(String version,long now) throws Exception{expire(now); if(!pending.isEmpty() && now-openedAt>=2000)flush(version,now);}
    synchronized void flush(String version,long now) throws Exception{
        expirePending(now); if(pending.isEmpty())return; expire(now);
        String id=UUID.randomUUID().toString(); String raw="{\"protocol_version\":1,\"privacy_schema\":1,\"apk_version\":"+CollectorProtocol.quote(version)+",\"batch_id\":"+CollectorProtocol.quote(id)+",\"first_observed_at_ms\":"+firstObserved+",\"last_observed_at_ms\":"+lastObserved+",\"messages\":["+String.join(",",pending)+"]}"; ByteArrayOutputStream out=new ByteArrayOutputStream(); try(GZIPOutputStream gz=new GZIPOutputStream(out)){gz.write(raw.getBytes(StandardCharsets.UTF_8));}
        byte[] body=out.toByteArray(); if(queue.size()>=MAX_BATCHES || bytes+body.length>MAX_QUEUE_BYTES){dropped+=pending.size();}else{queue.add(new Batch(id,body,now,pending.size()));bytes+=body.length;}
        pending.clear(); pendingBytes=0;
    }
    synchronized void expire(long now){ while(!queue.isEmpty() && now-queue.peek().createdAt>=MAX_AGE_MS){Batch old=queue.remove(); bytes-=old.gzip.length; dropped+=old.messages;}}
    private void expirePending(long now){if(!pending.isEmpty() && now-openedAt>=MAX_AGE_MS){dropped+=pending.size();pending.clear();pendingBytes=0;}}
    synchronized Batch ready(long now){expire(now); Batch b=queue.peek();return b==null||now<b.nextAttempt?null:b;}
    synchronized boolean contains(Batch b){return queue.contains(b);}
    boolean acknowledge(Batch batch,String ack,String status,int proto){synchronized(this){if(proto!=1||!batch.id.equals(ack)||!contains(batch)||(!"accepted".equals(status)&&!"duplicate".equals(status)))return false;queue.remove(batch);bytes-=batch.gzip.length;acknowledged++;bytesUploaded+=batch.gzip.length;return true;}}
    synchronized void reject(Batch b){if(queue.remove(b)){bytes-=b.gzip.length;rejected++;}}
    synchronized void retry(Batch b,long now,double jitter_0_1){if(!contains(b))return;b.attempts++;if(b.attempts>=8){queue.remove(b);bytes-=b.gzip.length;dropped+=b.messages;return;}long base=Math.min(60_000L,1_000L<<Math.min(b.attempts,6));double jitter=0.75+Math.max(0,Math.min(1,jitter_0_1))*0.5;b.nextAttempt=now+(long)(base*jitter);}
    synchronized void clear(){queue.clear();pending.clear();pendingBytes=bytes=0;bytesUploaded=rejected=acknowledged=dropped=0;}
    synchronized int depth(){return queue.size();} synchronized int bytes(){return bytes;} synchronized int pendingCount(){return pending.size();}
    static final class Batch{final String id;final byte[] gzip;final long createdAt;final int messages;int attempts;long nextAttempt;Batch(String i,byte[] g,long c,int m){id=i;gzip=g;createdAt=c;messages=m;}}
}
