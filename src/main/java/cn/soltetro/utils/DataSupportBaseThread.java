/*
 * Base thread for the data sources that feed the player. It holds the engine, the play data, the
 * stop and pause flags, and a DownloadCacheMgr. getDataType blocks its caller until a subclass
 * calls notifyHaveDataType with a type. After a failure, deleteProtocol and then changeProtocol
 * rebuild the fallback url list and step the engine's url index through it; subclasses supply
 * buffering, seek and lifecycle control.
 */
package cn.soltetro.utils;

import cn.soltetro.bean.SolteTro_ItemPayload;
import cn.soltetro.protocol.PlayUrlData;

import java.util.ArrayList;

public abstract class DataSupportBaseThread extends Thread
{
    protected PlaybackEngine playbackEngine;
    protected PlayEngineData playData;

    protected boolean stop = false;
    protected boolean pause = false;

    /**
     * This is the lock and wait object shared by getDataType and notifyHaveDataType.
     */
    public Object waitForDataType = null;

    /**
     * A value of 0 means no type has arrived yet, and getDataType waits only while it is 0.
     */
    private int dataType = 0;

    protected DownloadCacheMgr downloadCacheMgr = null;

    public DataSupportBaseThread(PlaybackEngine playbackEngine, PlayEngineData data)
    {
        this.playbackEngine = playbackEngine;
        this.playData = data;
        stop = false;
        waitForDataType = new Object();
        downloadCacheMgr = new DownloadCacheMgr();
    }

    /**
     * Blocks on waitForDataType until notifyHaveDataType has run, unless it already has. Being
     * synchronized, only one caller at a time can be waiting here.
     */
    public synchronized int getDataType()
    {
        LogUtils.DebugLog("PlayEngineManager getDataType wait begin ");
        synchronized (waitForDataType) {
            // Because the check runs under the same lock the notifier uses, a type that was
            // already set makes the call return without waiting.
            if (dataType == 0) {
                ObjectUtils.Wait(waitForDataType);
            }
        }
        LogUtils.DebugLog("PlayEngineManager getDataType end type " + dataType);
        return dataType;
    }

    protected void notifyHaveDataType(int type)
    {
        // The type is stored before notifying so that a woken waiter reads it. Passing 0 here
        // leaves later getDataType calls waiting.
        dataType = type;
        LogUtils.DebugLog("PlayEngineManager notifyHaveDataType this.dataType " + dataType);
        ObjectUtils.NotifyAll(waitForDataType);
    }

    /**
     * Holds the fallback urls built by deleteProtocol and read by changeProtocol.
     */
    private ArrayList<PlayUrlData> mPlayUrlList = new ArrayList<PlayUrlData>();

    /**
     * Rebuilds mPlayUrlList from the engine's list. An entry whose address matches the failed url
     * is kept only if it uses http (live MP3, AAC or ShoutCast) or rtsp (live RA). Other modes keep
     * every entry.
     */
    public void deleteProtocol(String playurl)
    {
        mPlayUrlList.clear();
        int icount = playurl.indexOf(":");
        String address = playurl.substring(icount + 3, playurl.length());
        String urlString;
        String m_protocol;
        String urladderss;
        int count = playbackEngine.playUrlList.size();
        for (int i = 0; i < count; i++)
        {
            PlayUrlData data = playbackEngine.playUrlList.get(i);
            urlString = data.url;
            // Each entry is split the same way into its scheme and address.
            icount = urlString.indexOf(":");
            m_protocol = urlString.substring(0, icount);
            urladderss = urlString.substring(icount + 3, urlString.length());
            if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_SHOUT || playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_MP3 || playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_AAC)
            {
                if (CommUtils.existIgnoreCase(urladderss, address))
                {
                    if (CommUtils.equalsIgnoreCase(m_protocol, "http"))
                    {
                        mPlayUrlList.add(data);
                    }
                } else
                {
                    mPlayUrlList.add(data);
                }
            } else if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_RA)
            {
                if (CommUtils.existIgnoreCase(urladderss, address))
                {
                    if (CommUtils.equalsIgnoreCase(m_protocol, "rtsp"))
                    {
                        mPlayUrlList.add(data);
                    }
                } else
                {
                    mPlayUrlList.add(data);
                }
            } else
            {
                mPlayUrlList.add(data);
            }
        }

        for (int k = 0; k < mPlayUrlList.size(); k++)
        {
            LogUtils.DebugLog("changeurl mPlayUrlList " + mPlayUrlList.get(k).url + " mPlayUrlList.size() "
                    + mPlayUrlList.size());
        }
    }
    
    public abstract void seek(double seek);
    
    /**
     * playUrlIndex works as a cursor into mPlayUrlList. While the index is in range, the call
     * takes that url and advances; past the end, it resets to 0 and counts a reconnect, leaving
     * url_t unchanged for that call. With two entries, successive calls give url 0, then url 1,
     * then a reset.
     */
    public void changeProtocol()
    {
        if (playbackEngine.playUrlIndex < mPlayUrlList.size())
        {
            playData.url_t = mPlayUrlList.get(playbackEngine.playUrlIndex).url;
            playbackEngine.playUrlIndex++;
        } else
        {
            playbackEngine.reconnectCount++;
            playbackEngine.playUrlIndex = 0;
        }
    }

    public abstract SolteTro_ItemPayload getBuffer(int size);

    public abstract void Stop();

    public abstract void Pause();

    public abstract void Resume();

    public abstract boolean isStop();
}
