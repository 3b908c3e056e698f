/*
 * Abstract source that plays back a recorded file. Payloads go into the download cache, and
 * getBuffer reads them back. RecordError queues an error payload, and Pause, Resume and Stop drive
 * the engine's timer instead of a wait lock. Seek is held as a fraction of the file, which
 * getSeekPos turns into a byte offset.
 */
package cn.soltetro.utils;

import cn.soltetro.bean.SolteTro_ItemPayload;

import java.io.File;

/**
 * 从文件中读取数据的线程
 *
 */
public abstract class DataSupportRecordFileThread extends DataSupportBaseThread
{
    
    protected double seek = 0;
    protected int limit_time = 0;

    public DataSupportRecordFileThread(PlaybackEngine playbackEngine, PlayEngineData data)
    {
        super(playbackEngine, data);
    }

    /**
     * Unlike the live thread's ProtocolError, this does not set the data type or call
     * NotifyGetBuffer; it only stores the error and queues a payload carrying the code.
     */
    public void RecordError(int error)
    {
        playbackEngine.errorType = error;
        SolteTro_ItemPayload itemPayload = new SolteTro_ItemPayload();
        itemPayload.errorcode = error;
        addItemPayload(itemPayload);
    }

    public void RecordLastFrame()
    {
    }

    protected void addItemPayload(SolteTro_ItemPayload itemPay)
    {
        downloadCacheMgr.addItemPayload(itemPay);
    }
    
    @Override
    public synchronized SolteTro_ItemPayload getBuffer(int size)
    {
        return downloadCacheMgr.getArrayBuffer(size);
    }

    @Override
    public void Pause()
    {
        pause = true;
        playbackEngine.CancelCurrentTimer();
    }

    @Override
    public void Resume()
    {
        pause = false;
        playbackEngine.beginStartTime();
    }

    @Override
    public void Stop()
    {
        stop = true;
        // Stop calls Pause first so the engine timer is cancelled before the cache stops.
        Pause();
        downloadCacheMgr.Stop();
    }
    
    public int getTotalSize() 
    {
        File pListFile = new File(playbackEngine.m_record_FileFullPath);
        // If the file is missing, File.length gives 0, so both the total size and the seek
        // position are 0.
        int totalsize = (int) pListFile.length();
        return totalsize;
    }
    
    public int getSeekPos() 
    {
        // For example, a 1,000,000-byte file at seek 0.25 gives position 250000.
        return (int)(getTotalSize() * seek);
    }
    
    public void seek(double seek)
    {
        this.seek = seek;
    }
    
    /**
     * Unlike seek, this also sets limit_time and the engine's current time from recordFileDuration
     * times seek; for example, a duration of 200 at 0.5 gives 100.
     */
    public void setSeek(double seek) 
    {
        this.seek = seek;
        this.limit_time = (int)(playbackEngine.recordFileDuration*seek);
        LogUtils.DebugLog("PlayEngineManager seek limit_time "+limit_time);
        playbackEngine.m_currentTime = this.limit_time;
    }   
}
