/*
 * Fetches an MP3 stream on its own thread, from a local file or over HTTP with Range requests, and
 * hands it in blocks to downloadCacheMgr. run loops over getData, which picks getFileData or
 * GetHttpDataRange by the URL. It then acts on the result code: 1 requests again, 2 ends the
 * thread, 3 follows a stop, and anything else goes to errAndRepeatDelay, which moves to the next
 * URL in playUrlList and waits with a growing delay. fileDataInfo holds the current byte offset
 * and the total size, and it is shared between this thread and callers of seek, Pause, Resume and
 * Stop. seek moves the offset, and a running read loop notices the change and requests again.
 */
package cn.soltetro.utils;

import android.text.TextUtils;

import cn.soltetro.bean.SolteTro_ItemPayload;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载音频数据到缓冲区
 */
public class DownloadMp3Thread extends DataSupportDemandThread {

    /**
     * Upper bound in seconds for the retry wait in errAndRepeatDelay.
     */
    private static final int MaxDelayTime = 30;
    /**
     * Bytes per block, both for local file ranges and for HTTP reads into readBuf.
     */
    private static final int DefaultReadBufferSize = 5000;
    /**
     * Connect and read timeouts in milliseconds; a connection or read that stalls longer throws,
     * and the request ends with result 0.
     */
    private static final int ConnectTimeOut = 15000;
    private static final int ReadTimeOut = 15000;

    /**
     * Reused for every HTTP read, so each block is copied out before it is queued.
     */
    byte[] readBuf = new byte[DefaultReadBufferSize];

    /**
     * Counts full passes through playUrlList that all failed; it drives the backoff and is reset
     * by Pause, Resume and seek.
     */
    int errCount = 0;
    /**
     * Requested position as a fraction of the file, 0 to 1; -1 means no seek was asked for.
     */
    private double seek = -1;
    private Object waitRestartObject;

    /**
     * startPos is the next byte to fetch and totalSize the file length, -1 until a reply or a file
     * read reports it; it is passed with every block to downloadCacheMgr.addBuffer.
     */
    private FileDataInfo fileDataInfo = new FileDataInfo();

    public static class FileDataInfo {
        public int startPos = 0;
        public int totalSize = -1;
    }

    public double getCurSeek(){
        // Once the size is known the position comes from the offset, e.g. startPos 250000 of
        // 1000000 gives 0.25; before that the requested seek is returned, -1 if none.
        if (fileDataInfo.totalSize > 0){
            return ((double) fileDataInfo.startPos / fileDataInfo.totalSize);
        }
        return seek;
    }

    @Override
    public void Pause(){
        pause = true;
        // Resetting errCount makes the next retry wait start again at 1 second.
        errCount = 0;
    }

    @Override
    public void Resume(){
        pause = false;
        errCount = 0;
    }

    @Override
    public int getTotalSize() {
        return fileDataInfo.totalSize;
    }

    @Override
    public int getSeekPos() {
        // Turns the fractional seek into a byte offset, e.g. totalSize 1000000 and seek 0.25 give
        // 250000. No seek (-1) is the start.
        return (int) (fileDataInfo.totalSize * Math.max(seek, 0));
    }

    public DownloadMp3Thread(PlaybackEngine playbackEngine, PlayEngineData data) {
        super(playbackEngine, data);
        fileDataInfo.startPos = 0;
        fileDataInfo.totalSize = -1;
        waitRestartObject = new Object();

        LogUtils.DebugLog("changeurl DownloadMp3Thread playData.playUrlList.size() " + playData.playUrlList.size());

        // Starts on the first URL and advances playUrlIndex past it, so the first failure switches
        // to the second URL.
        if (playData.playUrlList.size() > 0) {
            data.url_t = playData.playUrlList.get(0).url;
            playbackEngine.playUrlIndex++;//偏移
        }
        if (playbackEngine == null) {
            this.playbackEngine = new PlaybackEngine();
        }
        else {
            this.playbackEngine = playbackEngine;
        }
    }

    @Override
    public boolean isStop(){
        return stop;
    }

    @Override
    public void Stop(){
        // The flag is polled by run, by both read loops and by the sleep loop in
        // errAndRepeatDelay, so a read blocked on the network only ends after it returns or times
        // out.
        stop = true;
        ObjectUtils.NotifyAll(waitRestartObject);//防止没有重启，无法停止
    }

    @Override
    public void seek(double seek){
        Log("DownloadMp3Thread setSeek " + seek + " " + this.seek + " totalSize: " + fileDataInfo.totalSize);
        this.seek = seek;
        // Before the size is known totalSize is -1, so the offset truncates to 0 here; the HTTP
        // path then probes the size and applies seek itself, e.g. seek 0.5 of 4000000 bytes
        // resumes at 2000000.
        fileDataInfo.startPos = (int) (getTotalSize() * seek);
        errCount = 0;
        // Queued blocks from the old position are dropped so playback does not go on with them.
        downloadCacheMgr.clearBuf();
        ObjectUtils.NotifyAll(waitRestartObject);
    }

    @Override
    public synchronized SolteTro_ItemPayload getBuffer(int size) {
        return downloadCacheMgr.getArrayBuffer(size);
    }

    private boolean errAndRepeatDelay(){
        // Becomes true only if stop is set during the wait.
        boolean ret = false;
        if (playData.playUrlList != null && playData.playUrlList.size() > 0) {
            // Untried URLs remain, so the next one is used without counting an error.
            if (playbackEngine.playUrlIndex < playData.playUrlList.size()) {
                playData.url_t = playData.playUrlList.get(playbackEngine.playUrlIndex).url;
                playbackEngine.playUrlIndex++;//偏移
            }
            else {
                // Every URL has failed once: count one round and start again from the first index.
                errCount++;
                if (LogUtils.LOG_ON) {
                    Log("DownloadMp3Thread errCount: " + errCount);
                }
                playbackEngine.playUrlIndex = 0;//偏移
            }
        }
        long startTime = System.currentTimeMillis() / 1000;
        long delayTime = 2;
        // The wait doubles per failed round: errCount 0 to 4 gives 1, 2, 4, 8 and 16 seconds, then
        // 30 from the fifth round on.
        if (errCount < 5){
            delayTime = (long) Math.pow(2, errCount);
        }
        else{
            delayTime = MaxDelayTime;
        }
        delayTime = delayTime > MaxDelayTime ? MaxDelayTime : delayTime;
        playbackEngine.SendPlayInfo(PlaybackEngine.MSG_ARG1_REPEAT_CONNECT, (int) delayTime);
        playbackEngine.SendPlayState(PlaybackEngine.MSG_ARG2_PLAY_STATE_FAILED);
        // Sleeps in 500 ms steps so that Stop ends the wait soon; time is compared in whole
        // seconds, so a delay of 2 ends between 2 and 3 seconds after the start.
        do {
            if (stop){
                ret = true;
                break;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.PST(e);
            }
        } while (System.currentTimeMillis() / 1000 - startTime <= delayTime);

        return ret;
    }

    @Override
    public void run() {
        Log("DownloadMp3Thread run begin " + this);
        CommUtils.setThreadPrioritySecHigh();
        while (!stop){
            //存放真实连接url地址
            playbackEngine.heartPara.realUrl = playData.url_t;
            int ret = getData();
            if (LogUtils.LOG_ON) {
                Log("DownloadMp3Thread getData ret: " + ret + " startPos: " + fileDataInfo.startPos + " totalSize: " + fileDataInfo.totalSize);
            }
            if (ret == 1) {//需要重头接收数据
                continue;
            }
            else if (ret == 2) {//已经下载完成不需要继续了
                break;
            }
            else if (ret == 3) {//外部请求停止
                // stop is already set here, so the loop condition ends the thread.
                continue;
            }
            else {//异常断开
                // Result 0 covers network errors, unusable replies and a stream that ended early;
                // the next attempt follows the backoff, possibly on another URL.
                errAndRepeatDelay();
            }
        }
        Log("DownloadMp3Thread run end " + this);
    }

    public void setSeek(double seek) {
        this.seek = seek;
    }

    @Override
    public int getDataType() {
        return 0;//MP3格式为0
    }

    private int getData(){
        // Local paths are read from disk by ranges, anything else over HTTP.
        if (CommUtils.isLocalFile(playData.url_t)) {
            //已经全部下载完成
            return getFileData();
        }
        else {
            return GetHttpDataRange();
        }
    }

    /**
     * Returns 2 once the whole file is queued, 1 when a pending seek must be applied after the
     * size was learned, and 0 when stopped. This loop changes startPos only to apply that seek;
     * fileDataInfo goes with each block to addBuffer.
     */
    private int getFileData(){
        Log("getHttpData s: " + playData.url_t + " rangeStart: " + fileDataInfo.startPos);
        int ret = 0;
        // Size at entry; if it is still negative, the first block read is the one that reports it.
        int totalSize = fileDataInfo.totalSize;
        while (!stop){
            if (fileDataInfo.totalSize > 0 && fileDataInfo.startPos >= fileDataInfo.totalSize){
                ret = 2;
                break;
            }
            int endPos = fileDataInfo.startPos + DefaultReadBufferSize;
            boolean end = false;
            // The last block is cut to end at the final byte and marked lastBlock, e.g. totalSize
            // 12000 and startPos 10000 give endPos 11999 instead of 15000.
            if (fileDataInfo.totalSize > 0 && endPos > (fileDataInfo.totalSize - 1)){
                end = true;
                endPos = fileDataInfo.totalSize - 1;
            }
            SolteTro_ItemPayload hd = FileUtils.GetFileDataRange(playData.url_t, fileDataInfo.startPos, endPos);
            if (hd != null) {
                fileDataInfo.totalSize = hd.rangeSize;
                // First block of a file whose size was unknown: if a seek was asked for before,
                // jump there and restart instead of queuing bytes from the old offset.
                if (totalSize < 0) {
                    totalSize = fileDataInfo.totalSize;
                    int startPos = getSeekPos();
                    if (startPos != fileDataInfo.startPos){
                        fileDataInfo.startPos = startPos;
                        ret = 1;
                        break;
                    }
                }
                hd.lastBlock = end;
                downloadCacheMgr.addBuffer(hd, fileDataInfo);
            }
        }
        return ret;
    }

    /**
     * 按Range方式读取网络数据到缓冲区。
     *
     * @return 0异常断开，1需要重新请求，2已经下载完成，3外部请求停止
     */
    public int GetHttpDataRange() {
        Log("GetHttpDataRange s: " + playData.url_t + " rangeStart: " + fileDataInfo.startPos);
        int ret = 0;
        // An unknown size means this is a first connection.
        if (fileDataInfo.totalSize < 0) {
            playbackEngine.SendPlayState(PlaybackEngine.MSG_ARG2_PLAY_STATE_CONNECTION);
        }
        boolean onlyGetRangeSize = false;
        // A seek before the size is known needs the size first, so the request asks only for two
        // bytes.
        if (fileDataInfo.totalSize < 0 && seek > 0) {
            onlyGetRangeSize = true;
        }
        HttpURLConnection hc = null;
        try {
            URL url = new URL(playData.url_t);
            hc = (HttpURLConnection) url.openConnection();
            String range = null;
            if (onlyGetRangeSize){
                range = "bytes=0-1";
            }
            else {
                // Open-ended range from the current offset, e.g. bytes=250000-.
                range = "bytes=" + fileDataInfo.startPos + "-";
            }
            hc.setRequestProperty("Range", range);
            hc.setConnectTimeout(ConnectTimeOut);
            hc.setReadTimeout(ReadTimeOut);//读取超时 读取输入流数据时 超过这个时间没有读取到数据就抛出 如果监听到 则认为网络中断
            // 开启流传输
            hc.setDoInput(true);
            hc.setInstanceFollowRedirects(true);
            int code = hc.getResponseCode();
            if (LogUtils.LOG_ON) {
                Log("code: " + code + " onlyGetRangeSize " + onlyGetRangeSize);
            }
            // Any other status code leaves result 0, so run retries after the backoff.
            if (code == 206 || code == 200) {
                range = hc.getHeaderField("Content-Range");
                int rangeSize = 0;
                if (!TextUtils.isEmpty(range)) {
                    // The part after the slash is the full length, e.g. "bytes 0-1/4000000" gives
                    // 4000000.
                    String[] v = range.split("/");
                    if (v.length >= 2) {
                        rangeSize = CommUtils.convert2int(v[1]);
                        if (LogUtils.LOG_ON) {
                            Log("Content-Range rangeSize: " + rangeSize);
                        }
                    }
                }
                else {
                    rangeSize = hc.getContentLength();
                    if (LogUtils.LOG_ON) {
                        Log("getContentLength rangeSize: " + rangeSize);
                    }
                }
                // A missing or zero size leaves result 0, and the request is retried.
                if (rangeSize > 0) {
                    fileDataInfo.totalSize = rangeSize;
                    if (onlyGetRangeSize){
                        if (LogUtils.LOG_ON) {
                            Log("fileDataInfo.totalSize: " + fileDataInfo.totalSize);
                        }
                        playbackEngine.SendPlayState(PlaybackEngine.MSG_ARG2_PLAY_STATE_BUFFERING);
                        // Size probe done: the fraction becomes an offset, and result 1 makes run
                        // request again from there.
                        fileDataInfo.startPos = (int) (rangeSize * seek);
                        ret = 1;
                    }
                    else {
                        InputStream is = hc.getInputStream();
                        // A 200 reply ignored the Range and sends the file from its start.
                        long skip = code == 200 ? fileDataInfo.startPos : 0;
                        // Reads one byte so that a reply ending early stops the loop, then skips
                        // the rest; skip may return less than asked, so it repeats, e.g. startPos
                        // 1000 reads 1 byte, then skips up to 999.
                        while (skip > 0 && is.read() >= 0) {
                            skip -= 1 + is.skip(skip - 1);
                        }
                        while (true) {
                            if (stop) {
                                ret = 3;
                                break;
                            }
                            if (fileDataInfo.totalSize > 0 && fileDataInfo.startPos >= fileDataInfo.totalSize) {
                                ret = 2;
                                break;
                            }
                            int readPos = fileDataInfo.startPos;
                            int readLen = is.read(readBuf, 0, readBuf.length);
                            // End of stream before totalSize leaves result 0, so the download is
                            // retried from startPos after the backoff.
                            if (readLen == -1) {
                                break;
                            }
                            // A seek moved startPos while this read waited: request from there.
                            if (fileDataInfo.startPos != readPos) {
                                ret = 1;
                                break;
                            }
                            SolteTro_ItemPayload hd = new SolteTro_ItemPayload();
                            // A zero-length read gives a block without data.
                            if (readLen > 0) {
                                hd.data = new byte[readLen];
                                System.arraycopy(readBuf, 0, hd.data, 0, readLen);
                            }
                            hd.rangeSize = fileDataInfo.totalSize;
                            // E.g. totalSize 1000000, startPos 995000 and readLen 5000 mark the
                            // final block.
                            if (fileDataInfo.startPos + readLen >= fileDataInfo.totalSize) {
                                hd.lastBlock = true;
                            }
                            downloadCacheMgr.addBuffer(hd, fileDataInfo);
                            playbackEngine.sendCapacityToUI(readLen);
                        }
                        is.close();
                    }
                }
            } else {
                if (LogUtils.LOG_ON) {
                    Log("not supported code: " + code);
                }
            }
        }
        catch (Exception e) {
            // Timeouts and network errors end the request with result 0.
            LogUtils.PST(e);
        } finally {
            if (hc != null) {
                hc.disconnect();
            }
        }
        return ret;
    }

    private void Log(String msg){
        if (LogUtils.LOG_ON) {
            LogUtils.d("soltetro",  "DownloadMp3Thread " + msg);
        }
    }
}
