/*
 * Live-stream data thread. Its run loop picks a protocol handler by playData.m_protocol (http,
 * mms, rtsp or rtmp) and lets it run until it returns. The return value then decides whether to
 * move to the next url with a backoff, reparse a ShoutCast or PLS redirect url, or end the thread.
 * Handlers push payloads into the download cache, which getBuffer drains for the player. They
 * report failures through ProtocolError, which also releases any getDataType waiter. Pause, Resume
 * and Stop coordinate with the loop through the waitForPause lock and the engine's waitForHls
 * object.
 */
package cn.soltetro.utils;

import android.text.TextUtils;

import cn.soltetro.bean.SolteTro_ItemPayload;
import cn.soltetro.bean.SolteTro_M3u8List;

import java.util.Vector;

public class DataSupportLiveThread extends DataSupportBaseThread
{
    /**
     * The run loop waits on this lock while paused, and Resume and Stop notify it.
     */
    private Object waitForPause = null;
    
    public Vector<SolteTro_M3u8List> iM3uUrlItems = null;
    public int curM3U8Index = 0;
    protected int pls_Flag = 0;
    protected int hls_Flag = 0;

    public int m_getInitPara = 0;
    protected DataRecordBaseThread recordThread = null;

    public void setRecordThread(DataRecordBaseThread record)
    {
        recordThread = record;
    }

    public DataSupportLiveThread(PlaybackEngine playbackEngine, PlayEngineData data)
    {
        super(playbackEngine, data);
        waitForPause = new Object();
        // A new HLS wait object is placed on the engine for each thread, so this thread's Resume
        // and Stop notify only that new object.
        playbackEngine.waitForHls = new Object();
        m_getInitPara = 0;
        iM3uUrlItems = new Vector<SolteTro_M3u8List>();
        playbackEngine.m_shoutcastUrlIndex = 0;
        curM3U8Index = 0;
        pls_Flag = 0;
        hls_Flag = 0;
        playbackEngine.hls_flag = 0;
    }
    
    @Override
    public void Stop()
    {
        // stop is set before notifying so that a woken run loop sees it and exits. Stopping the
        // cache follows the notifies.
        this.stop = true;
        ObjectUtils.NotifyAll(waitForPause);
        ObjectUtils.NotifyAll(playbackEngine.waitForHls);
        downloadCacheMgr.Stop();
    }

    @Override
    public void Pause()
    {
        // This only sets the flag. The run loop waits at the top of its next pass, so a handler
        // call already in progress keeps running.
        this.pause = true;
        LogUtils.DebugLog("PlayEngineManager Pause");
    }

    @Override
    public void Resume()
    {
        // The flag is cleared before notifying; otherwise a woken loop would find pause still set
        // when it checks.
        this.pause = false;
        // notify
        ObjectUtils.NotifyAll(waitForPause);
        ObjectUtils.NotifyAll(playbackEngine.waitForHls);
    }

    protected void addItemPayload(SolteTro_ItemPayload itemPay)
    {
        downloadCacheMgr.addItemPayload(itemPay);
    }

    @Override
    public synchronized SolteTro_ItemPayload getBuffer(int size)
    {
        // For a ShoutCast stream, after an error, once the cache holds no more than the requested size, the
        // reader gets a payload carrying the error code instead of data.
        if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_SHOUT && playbackEngine.errorType < 0 && downloadCacheMgr.getBufLenght() <= size) {
            LogUtils.DebugLog("DataSupportLiveThread error reconect");
            SolteTro_ItemPayload itemPayload = new SolteTro_ItemPayload();
            itemPayload.errorcode = playbackEngine.errorType;
            return itemPayload;
        }
        return downloadCacheMgr.getArrayBuffer(size);
    }

    @Override
    public boolean isStop()
    {
        return stop;
    }
    
    /**
     * The error is passed as the data type so that a thread blocked in getDataType returns with
     * it. The method then records the error on the engine, queues a payload carrying the code, and
     * calls NotifyGetBuffer so a reader waiting on the cache can pick up that payload.
     */
    public void ProtocolError(int error) {
        notifyHaveDataType(error);
        playbackEngine.errorType = error;
        LogUtils.DebugLog("PlayEngineManager add error " + error);
        SolteTro_ItemPayload itemPayload = new SolteTro_ItemPayload();
        itemPayload.errorcode = error;
        addItemPayload(itemPayload);
        downloadCacheMgr.NotifyGetBuffer();
    }
    
    @Override
    public void seek(double seek)
    {
    }
    
    public void run()
    {
        CommUtils.setThreadPrioritySecHigh();
        // Records why the loop ended, for the final log line: 1 for an unsupported protocol, 2
        // when a handler returns unsupported, and 3 for any other non-negative return.
        int errorbreak = 0;
        pls_Flag = 0;
        playbackEngine.m_shoutcastUrlIndex = 0;
        for (;;)
        {
            // After waking from a pause, stop is checked next, so Stop during a pause ends the
            // thread. Both flags are read under the lock that Resume and Stop notify with.
            synchronized (waitForPause)
            {
                if (pause && !stop)
                {
                    ObjectUtils.Wait(waitForPause);
                }
            }

            if(stop)
            {
                break;
            }
            try
            {
                int ret = 0;                
                // The url being tried is recorded in the heartbeat parameters before each attempt.
                playbackEngine.heartPara.realUrl = playData.url_t;
                if (CommUtils.equalsIgnoreCase(playData.m_protocol, "http"))
                {
                    playbackEngine.heartPara.protocol = "http";
                    ret = HttpProtocolThread.runTask(playbackEngine, playData, this);
                    LogUtils.DebugLog("PlayEngineManager HttpProtocolThread ret " + ret);
                } else if (CommUtils.equalsIgnoreCase(playData.m_protocol, "mms"))
                {
                    playbackEngine.heartPara.protocol = "mms";                    
                    ret = MmsProtocolThread.runTask(playbackEngine, playData, this);
                    LogUtils.DebugLog("PlayEngineManager MmsProtocolThread ret " + ret);
                } else if (CommUtils.equalsIgnoreCase(playData.m_protocol, "rtsp"))
                {
                    playbackEngine.heartPara.protocol = "rtsp";                    
                    ret = RtspProtocolThread.runTask(playbackEngine, playData, this);
                    LogUtils.DebugLog("PlayEngineManager RtspProtocolThread ret " + ret);
                } else if (CommUtils.equalsIgnoreCase(playData.m_protocol, "rtmp"))
                {
                    playbackEngine.heartPara.protocol = "rtmp";                    
                    ret = RtmpProtocolThread.runTask(playbackEngine, playData, this);
                    LogUtils.DebugLog("PlayEngineManager RtmpProtocolThread ret " + ret);
                } else
                {
                    // 不支持播放的类型
                    ProtocolError(PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT);
                    errorbreak = 1;
                    break;
                }

                // Unsupported ends the thread. Other negative codes
                // on a non-m3u8 url rebuild the url list, move to the next url, reset the HLS
                // flags, reparse and back off. A failing m3u8 url falls through and is retried at
                // once.
                if (ret < 0)
                {

                    if (ret == PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT)
                    {
                        // 通知播放引擎不支持该协议
                        ProtocolError(PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT);
                        errorbreak = 2;
                        break;
                    } else
                    {
                        // 非 m3u8 地址时切换到下一个播放地址并延时重连
                        if (playData.url_t.indexOf("m3u8") < 0)
                        {
                            // The order matters here. The list is rebuilt around the failed url
                            // before changeProtocol reads it, and url_t is updated before
                            // ParserUrl reparses it. On a wrap, changeProtocol leaves url_t
                            // unchanged, so the same url is reparsed.
                            deleteProtocol(playData.url_t);
                            changeProtocol();
                            pls_Flag = 0;
                            hls_Flag = 0;
                            playbackEngine.hls_flag = 0;
                            PlayEngineManager.ParserUrl(playbackEngine, playData,playData.url_t, "");
                            LogUtils.DebugLog("PlayEngineManager changeurl this.playData.url_t: " + playData.url_t + "  playData.m_host: " + playData.m_host);

                            // This returns after the backoff, or as soon as stop is set, in which
                            // case the next pass breaks on stop.
                            errAndRepeatDelay();
                            continue;
                        }
                    }
                } else if (ret == PlayEngineManager.LIVE_TYPE_SHOUT_RECONNECT)
                {
                    // This is the ShoutCast redirect path. With no redirect url, the loop retries
                    // at once with unchanged play data; otherwise the redirect url is reparsed
                    // with the current host kept.
                    playbackEngine.getAddressbyName = 1; 
                    if (TextUtils.isEmpty(playData.m_shoutcastUrl))
                    {
                        continue;
                    }
                    PlayEngineManager.ParserUrl(playbackEngine, playData,playData.m_shoutcastUrl, playData.m_host);
                    LogUtils.DebugLog("hls PlayEngineManager reconnect parser end m_protocol: " + playData.m_protocol);
                } else if (ret == PlayEngineManager.LIVE_TYPE_PLS_RECONNECT)
                {
                    if (TextUtils.isEmpty(playData.m_shoutcastUrl))
                    {
                        continue;
                    }
                    // A PLS redirect is reparsed with an empty host, unlike the ShoutCast case.
                    PlayEngineManager.ParserUrl(playbackEngine, playData,playData.m_shoutcastUrl, "");
                    LogUtils.DebugLog("PlayEngineManager reconnect parser end m_protocol: " + playData.m_protocol);
                }else
                {
                    // Any other non-negative return ends the thread without a ProtocolError.
                    errorbreak = 3;
                    break;
                }
            } catch (Exception e)
            {
                LogUtils.DebugLog("PlayEngineManager e=" + e);
                // reported and backed off as a failed connection is
                errAndRepeatDelay();
            }
        }
        LogUtils.DebugLog("PlayEngineManager DataSupportLiveThread end errorbreak " + errorbreak);
    }

    /**
     * The backoff doubles every five reconnects: the delay is 2 to the power of reconnectCount/5
     * seconds, capped at MaxDelayTime. For example, reconnectCount 12 gives count 2 and a 4-second
     * delay, and from count 5 on the delay is the cap. The delay is reported to the engine along
     * with a failed state. The method returns true only when stopped.
     */
    private boolean errAndRepeatDelay()
    {
        boolean ret = false;
        playbackEngine.m_limitTime = 1;
        long startTime = System.currentTimeMillis()/1000;
        long delayTime = 2;
        int count = playbackEngine.reconnectCount/5;
        if (count < 5 ) {
        	delayTime = (long)Math.pow(2, count);
        } else {
        	delayTime = PlayEngineManager.MaxDelayTime;
        }
        if (delayTime > PlayEngineManager.MaxDelayTime) {
        	delayTime = PlayEngineManager.MaxDelayTime;
        }
        LogUtils.DebugLog("PlayEngineManager DataSupportLiveThread errAndRepeatDelay delayTime " + delayTime + " count " + count + "playbackEngine.reconnectCount " + playbackEngine.reconnectCount);
        playbackEngine.SendPlayInfo(PlaybackEngine.MSG_ARG1_REPEAT_CONNECT, (int)delayTime);
        playbackEngine.SendPlayState(PlaybackEngine.MSG_ARG2_PLAY_STATE_FAILED);
        long recordTime;
        while (true)
        {
            if (stop)
            {
                ret = true;
            	break;
            }
            // 休眠了0.5秒钟
            try
            {
                // Sleeping in 0.5-second steps lets Stop end the wait within about half a second.
                // An interrupt is only logged, and the wait goes on.
                Thread.sleep(500);
            } catch (InterruptedException e)
            {
                LogUtils.PST(e);
            }
            // 再次获取当前时间
            recordTime = System.currentTimeMillis()
                    / 1000;
            // The clock is read in whole seconds and the wait needs strictly more than delayTime,
            // so a 4-second delay lasts roughly 4 to 5 seconds.
            if (recordTime - startTime > delayTime)
            {
                break;
            }
        }
        return ret;
    }
}
