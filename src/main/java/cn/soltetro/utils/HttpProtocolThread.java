/*
 * Runs one connection attempt of a live-radio HTTP client over a raw socket. It connects directly
 * or through an HTTP CONNECT tunnel, sends a GET, reads the response header one byte at a time,
 * then branches on the status line, Location and Content-Type. Playlist answers (PLS, M3U/M3U8,
 * HTML lists) are parsed into thread.iM3uUrlItems and the method returns a reconnect code with
 * playData.m_shoutcastUrl set; new HLS segments are instead downloaded here and split into ADTS
 * AAC frames. ICY/MP3, FLV and ASF/WMA bodies are read in endless loops that hand payloads to
 * thread.addItemPayload or thread.downloadCacheMgr until thread.isStop() turns true. Fields such
 * as m_shoutcastUrlIndex, curM3U8Index, m_getInitPara, pls_Flag and hls_Flag persist in the passed
 * objects, so each reconnect code is meant to be followed by another call.
 */
package cn.soltetro.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.soltetro.bean.SolteTro_ItemPayload;
import cn.soltetro.bean.SolteTro_M3u8List;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * Has no fields of its own; all state that runTask reads or changes lives in the PlaybackEngine,
 * PlayEngineData and DataSupportLiveThread arguments, and that state is what carries a session
 * from one call to the next.
 */
public class HttpProtocolThread {

    /**
     * Tells whether a segment name from a refreshed playlist is already queued, by a linear scan
     * that compares it with each item's M3u8FileID using equals. A live HLS playlist repeats most
     * of its segments on every refresh, and this check keeps those segments from being queued and
     * fetched again. The cost grows with the vector, which nothing in this method ever shrinks.
     */
    private static boolean sameDataM3u8(String data, Vector<SolteTro_M3u8List> iM3uUrlItems) {
        boolean ret = false;
        int num = 0;
        // Stops at the first equal entry. An empty vector returns false, so on the first fetch
        // every segment counts as new.
        for (num = 0; num < iM3uUrlItems.size(); num++) {
            SolteTro_M3u8List tmpItem2 = iM3uUrlItems.get(num);
            if (tmpItem2.M3u8FileID.equals(data)) {
                // 找到了
                ret = true;
                break;
            }
        }

        LogUtils.DebugLog("hls sameDataM3u8 ret " + ret);
        return ret;
    }

    /**
     * Performs one connection and returns a code for the caller. It returns 0 when thread.isStop()
     * ends the work, -1 on an I/O error, an unusable answer or an exception, and -5 when the
     * engine reports an error. MSG_ARG2_PLAY_STATE_UNSUPPORT means a format that is not played.
     * LIVE_TYPE_PLS_RECONNECT or LIVE_TYPE_SHOUT_RECONNECT means a playlist, redirect or HLS
     * refresh was handled, with playData.m_shoutcastUrl or thread.curM3U8Index updated for the
     * next call. Most paths close the socket and both streams before they return.
     */
    @SuppressLint({
            "UseValueOf", "UseValueOf", "UseValueOf", "UseValueOf"
    })
    public static int runTask(PlaybackEngine playbackEngine, PlayEngineData playData, DataSupportLiveThread thread) {
        LogUtils.x("PlayEngineManager hls HttpProtocolThread run begin ");
        // The HTTP protocol marker is set before any network work, so it stays set even when the
        // connection then fails.
        playbackEngine.httpProtocol =1;
        // The priority is raised once, before the blocking reads that feed the playback buffers.
        CommUtils.setThreadPrioritySecHigh();
        // Socket
        Socket socket = null;
        // 输出流
        OutputStream outputStream = null;
        // 输入流
        DataInputStream inputStream = null;

        try {
            // Created unconnected, so the proxy branch and the direct branch below can each pick
            // the endpoint; the outer catch closes it if any later step throws.
            socket = new Socket();
            // The CONNECTION state goes to the UI only when the playlist vector exists and is
            // empty, as on a first connect. HLS refreshes and PLS retries reuse a filled vector
            // and send nothing, and a null vector also sends nothing.
            if (thread.iM3uUrlItems != null && thread.iM3uUrlItems.size() == 0) {
                LogUtils.DebugLog("hls PlaybackEngine.MSG_ARG2_PLAY_STATE_CONNECTION");
                playbackEngine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_CONNECTION);
            }
            // For stations that are not from the server list, the host name in m_address is
            // resolved through PlaybackEngine.getIPbyServer. A non-empty result overwrites
            // playData.m_address, so this run and any later run on the same object connect to the
            // IP.
            if (!playbackEngine.isFromSrvRadio()) {
                // 使用自定义电台
                LogUtils.x("PlayEngineManager Http_Protocol " + "使用自定义电台" + " playData.m_address " + playData.m_address + " getAddressbyName "
                        + playbackEngine.getAddressbyName);

                // 解析域名
                String ip = PlaybackEngine.getIPbyServer(playData.m_address);
                // When resolution yields an empty result, m_address keeps the name and
                // InetAddress.getByName resolves it further down.
                if (!TextUtils.isEmpty(ip)) {
                    playData.m_address = ip;
                    boolean hasport;
                    // A colon after the first character of m_host means the host already carries a
                    // port: 'host:8000' gives hasport true, while a colon at index 0 does not
                    // count.
                    if (playData.m_host.indexOf(":") > 0) {
                        hasport = true;
                    } else {
                        hasport = false;
                    }
                    // The Host header value is rewritten to the IP only when getAddressbyName is
                    // 0, and it becomes 'ip:port' built from m_port if the old host had a port.
                    // Otherwise the TCP connection uses the IP while the Host header keeps the
                    // name.
                    if (playbackEngine.getAddressbyName == 0) {
                        if (!hasport) {
                            playData.m_host = ip;
                        } else {
                            playData.m_host = ip + ":" + playData.m_port;
                        }
                    }
                }
            }

            // 是否使用代理
            if (SolteTroConfig.isAllow()) {
                // Basic credentials are built from SolteTroConfig.headerString. They appear only
                // in the CONNECT request and are kept out of the logs below.
                String encodedLogin = BASE64Encoder.encode(SolteTroConfig.headerString.getBytes());
                InetSocketAddress isa = null;
                // In proxy mode the socket first connects to the proxy's TCP port, and the station
                // is then reached through a CONNECT tunnel on that same socket.
                isa = new InetSocketAddress(SolteTroConfig.PROXY_HOST, SolteTroConfig.PROXY_PORT_TCP);
                LogUtils.x("hls PlayEngineManager connect start isa: " + isa);
                // connect gives up after SOCKET_TIMEOUT milliseconds and throws, and the outer
                // catch turns that into -1.
                socket.connect(isa, PlayEngineManager.SOCKET_TIMEOUT);// 连接
                LogUtils.x("hls PlayEngineManager connect end");

                // From here every blocking read waits at most SOCKET_TIMEOUT; a stalled peer
                // raises SocketTimeoutException, which ends the run with -1 through the outer
                // catch.
                socket.setSoTimeout(PlayEngineManager.SOCKET_TIMEOUT);// 设置阻塞时间
                socket.setKeepAlive(true);
                InetAddress serverAddr = null;

                LogUtils.x("hls 发送鉴权 PlayEngineManager Http_Protocol Domin " + playData.m_address + " playData.m_port="
                        + playData.m_port + " playData.m_host " + playData.m_host + "playData.m_path " + playData.m_path);

                // 域名ip转换
                serverAddr = InetAddress.getByName(playData.m_address);

                // The lookup just above throws UnknownHostException for an unknown name, so the
                // run ends with -1 before any CONNECT is written. m_port is text and is turned
                // into a number by CommUtils.convert2int.
                InetSocketAddress isa2 = new InetSocketAddress(serverAddr.getHostAddress(),
                        CommUtils.convert2int(playData.m_port));

                // The tunnel request names the target as address:port in both the request line and
                // the Host header, and it ends with an empty line so the proxy knows the request
                // is complete.
                String sendM = "CONNECT " + playData.m_address + ":" + playData.m_port + " HTTP/1.1\r\n"
                        + "Host: " + playData.m_address + ":" + playData.m_port + "\r\n" + "Proxy-Connection: Keep-Alive\r\n"
                        + "Proxy-Authorization: Basic " + encodedLogin + "\r\n\r\n";

                // 不输出鉴权信息
                LogUtils.x("hls sendM CONNECT " + playData.m_address + ":" + playData.m_port);
                // 输出流
                outputStream = socket.getOutputStream();
                // The stream is wrapped as a DataInputStream so that fixed-size bodies further
                // down can be read with readFully.
                inputStream = new DataInputStream(socket.getInputStream());
                // The request goes out in one write. The reply is then read one byte at a time, so
                // no byte beyond the end of the reply is taken from the tunnel.
                outputStream.write(sendM.getBytes());

                // 发送请求
                byte buffer[] = new byte[1];
                int b_read = 0;
                StringBuffer response = new StringBuffer(1024);
                String vc_reader = "";
                int linend = 0;
                // Reads the proxy's reply up to the blank line that ends it. linend remembers that
                // the previous byte was '\n'; a '\r' right after it marks the '\r\n\r\n' end, and
                // one more byte, the closing '\n', is then read. For 'HTTP/1.1 200 OK\r\n\r\n' the
                // loop stops at the second '\r' and the last read takes the final '\n'. The reply
                // is logged, and nothing else is done with it.
                while (true) {
                    // Check if task has been paused by main thread
                    if (thread.isStop()) {
                        // A stop request closes everything and returns 0, the same code as a
                        // normal end, so the caller does not see an error.
                        socket.close();
                        inputStream.close();
                        outputStream.close();
                        return 0;
                    }
                    // 读数据
                    b_read = inputStream.read(buffer);
                    // read returns -1 at end of stream, so a peer that closes before the reply is
                    // complete ends the run with -1.
                    if (b_read < 0) {
                        socket.close();
                        inputStream.close();
                        outputStream.close();
                        return -1;
                    }
                    // Each byte becomes a one-character String in the default charset; the
                    // comparisons here only look for ASCII control characters.
                    vc_reader = new String(buffer);
                    response.append(vc_reader);
                    if (linend == 1 && vc_reader.equals("\r")) {
                        b_read = inputStream.read(buffer);
                        vc_reader = new String(buffer);
                        response.append(vc_reader);
                        // 获取到了响应值，跳出循环
                        LogUtils.x("hls PlayEngineManager response" + response);
                        break;
                    }
                    // Any byte other than '\n' clears linend, so only a '\n' immediately followed
                    // by '\r' counts as the end.
                    if (vc_reader.equals("\n")) {
                        linend = 1;
                    } else {
                        linend = 0;
                    }
                }

            } else {
                // Direct mode: the TCP connection goes straight to m_address, which may already
                // hold the IP set above.
                InetAddress serverAddr = null;

                LogUtils.DebugLog("hls PlayEngineManager Http_Protocol Domin " + playData.m_address + " playData.m_port="
                        + playData.m_port + " playData.m_host " + playData.m_host + "playData.m_path " + playData.m_path);

                // An unresolvable name throws UnknownHostException here, which the outer catch
                // reports as -1.
                serverAddr = InetAddress.getByName(playData.m_address);
                InetSocketAddress isa = null;

                // m_port is text such as '8000' and is converted to a number for the socket
                // address.
                isa = new InetSocketAddress(serverAddr.getHostAddress(), CommUtils.convert2int(playData.m_port));
                LogUtils.DebugLog("hls PlayEngineManager connect start isa: " + isa);
                // Connect and read timeouts are the same SOCKET_TIMEOUT as in proxy mode.
                socket.connect(isa, PlayEngineManager.SOCKET_TIMEOUT);// 连接
                LogUtils.DebugLog("hls PlayEngineManager connect end");
                socket.setSoTimeout(PlayEngineManager.SOCKET_TIMEOUT);// 设置阻塞时间
                // Keep-alive matters because this socket may carry further GET requests for HLS
                // segments later in the same run.
                socket.setKeepAlive(true);
            }

            // The path is sent after a '/' that is added here, so m_path is stored without a
            // leading slash. 'icy-metadata:1' asks ICY servers to interleave metadata blocks,
            // which the MP3 branch skips with the help of icy-metaint. Connection: Keep-Alive lets
            // the HLS branch send its segment requests on this socket.
            String sendM = "GET /" + playData.m_path + " HTTP/1.1\r\nAccept: */*\r\n"
                    + "User-Agent: Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.93 Safari/537.36\r\n"
                    + "Host: " + playData.m_host + "\r\n" + "Referer: http://bfq.cnr.cn/bfq2010/zgzs.html\r\n"
                    + "Pragma: no-cache,rate=1.000000,stream-time=0,stream-offset=4294967295:4294967295,request-context=2,max-duration=0\r\n"
                    + "Pragma: xPlayStrm=1\r\n" + "Pragma: xClientGUID={3300AD50-2C39-46c0-AE0A-EB8774A38239}\r\n"
                    + "icy-metadata:1\r\n" + "Connection:Keep-Alive\r\n"
                    + "Pragma: stream-switch-count=1\r\nPragma: stream-switch-entry=ffff:1:0 \r\n\r\n";
            LogUtils.DebugLog("hls sendM" + sendM);

            // 输出流
            outputStream = socket.getOutputStream();
            // Both branches arrive here with a connected socket. DataInputStream does no buffering
            // of its own, so wrapping the socket stream again in proxy mode loses no bytes.
            inputStream = new DataInputStream(socket.getInputStream());
            outputStream.write(sendM.getBytes());

            // 发送请求
            byte buffer[] = new byte[1];
            int b_read = 0;
            StringBuffer response = new StringBuffer(1024);
            String vc_reader = "";
            int linend = 0;
            // Like CONNECTION, the INTERACTION state goes to the UI only while the playlist vector
            // is empty.
            if (thread.iM3uUrlItems != null && thread.iM3uUrlItems.size() == 0) {
                LogUtils.DebugLog("hls PlaybackEngine.MSG_ARG2_PLAY_STATE_INTERACTION");
                playbackEngine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_INTERACTION);
            }
            // Reads the response header with the same blank-line detection as the proxy reply. All
            // parsing of the answer happens in the branch that fires once the header is complete;
            // every other pass only updates linend at the bottom of the loop.
            while (true) {
                // Check if task has been paused by main thread
                if (thread.isStop()) {
                    socket.close();
                    inputStream.close();
                    outputStream.close();
                    return 0;
                }
                // 读数据
                b_read = inputStream.read(buffer);
                if (b_read < 0) {
                    socket.close();
                    inputStream.close();
                    outputStream.close();
                    return -1;
                }
                vc_reader = new String(buffer);
                response.append(vc_reader);
                // The header is complete once the final '\n' is read. The status line, meaning the
                // text before the first '\r\n', must then contain '200', or the header must
                // contain 'location' anywhere, in any case. For 'HTTP/1.1 404 Not Found' without a
                // Location header, the PLS fallback is tried first, and otherwise the run ends
                // with -1.
                if (linend == 1 && vc_reader.equals("\r")) {
                    b_read = inputStream.read(buffer);
                    vc_reader = new String(buffer);
                    response.append(vc_reader);
                    // 获取到了响应值，跳出循环
                    LogUtils.DebugLog("hls PlayEngineManager response" + response);
                    // the status line alone tells success
                    if (response.toString().split("\r\n")[0].indexOf("200") < 0 && !CommUtils.existIgnoreCase(response.toString(), "location")) {

                        // ////////pls电台
                        if (thread.pls_Flag == 1) {
                            // 有数据
                            playbackEngine.m_shoutcastUrlIndex++;
                            // A failing PLS entry advances m_shoutcastUrlIndex to the next 'File'
                            // entry. With entries 0, 1 and 2 and the index now at 2, entry 2
                            // becomes the next URL and PLS_RECONNECT is returned; once the index
                            // passes the last entry, the code falls through to -1.
                            if (thread.iM3uUrlItems.size() > playbackEngine.m_shoutcastUrlIndex) {
                                String realUrl = thread.iM3uUrlItems.get(playbackEngine.m_shoutcastUrlIndex).ShoucastURL;
                                LogUtils.DebugLog("hls m3u8的1级url: " + realUrl);
                                int icount = CommUtils.existIndexIgnoreCase(realUrl, "http://");
                                if (icount < 0) {
                                    socket.close();
                                    inputStream.close();
                                    outputStream.close();
                                    LogUtils.DebugLog("hls 失败重新连接");
                                    return -1;
                                }

                                // m_shoutcastUrl is how the next target reaches the caller, and it
                                // is set before the socket is closed and the reconnect code is
                                // returned.
                                playData.m_shoutcastUrl = realUrl;

                                socket.close();
                                inputStream.close();
                                outputStream.close();
                                return PlayEngineManager.LIVE_TYPE_PLS_RECONNECT;
                            }

                        }

                        // ////////end of pls电台

                        socket.close();
                        inputStream.close();
                        outputStream.close();
                        return -1;
                    }

                    // A redirect is not followed here. Its target is stored in m_shoutcastUrl and
                    // LIVE_TYPE_SHOUT_RECONNECT is returned, so the caller connects to it on the
                    // next call.
                    if (CommUtils.existIgnoreCase(response.toString(), "location")) {
                        int locationIndex = CommUtils.existIndexIgnoreCase(response.toString(), "location");
                        // The case-insensitive search finds the first 'location' anywhere in the
                        // header, and the cut starts at that word.
                        String subAddress1 = response.toString().substring(locationIndex, response.toString().length());
                        int endIndex = subAddress1.indexOf("\r");
                        String subAddress = subAddress1.substring(10, endIndex);
                        int icount = CommUtils.existIndexIgnoreCase(subAddress, "http://");
                        if (icount < 0) {
                            socket.close();
                            inputStream.close();
                            outputStream.close();
                            return -1;
                        }

                        playData.m_shoutcastUrl = subAddress;

                        socket.close();
                        inputStream.close();
                        outputStream.close();
                        return PlayEngineManager.LIVE_TYPE_SHOUT_RECONNECT;
                    }

                    // Only headers that carry content-type enter the playlist handling; any other
                    // header goes straight to the stream branches after this block.
                    if (CommUtils.existIgnoreCase(response.toString(), "content-type")) {
                        // The header text is read again, line by line, from memory through a
                        // BufferedReader to find the Content-Type value.
                        InputStream inputStreamParaContent = new ByteArrayInputStream(response.toString().getBytes());
                        InputStreamReader readContent = new InputStreamReader(inputStreamParaContent);
                        BufferedReader readContent1 = null;
                        readContent1 = new BufferedReader(readContent);
                        String tempString2 = "";
                        String audioType1 = "";

                        while ((tempString2 = readContent1.readLine()) != null) {
                            if (tempString2.indexOf(":") < 0) {
                                continue;
                            }
                            // Splitting at every ':' and keeping element 1 takes the text between
                            // the first and second colon, so 'Content-Type: audio/mpeg' yields '
                            // audio/mpeg'. If several lines match, the last one wins.
                            String[] pValues1 = tempString2.split("\\:");
                            if (pValues1.length >= 2) {
                                if (CommUtils.equalsIgnoreCase(pValues1[0], "content-type")) {
                                    audioType1 = pValues1[1];
                                }
                            }
                        }

                        // All spaces are removed, so the substring tests below see values such as
                        // 'audio/x-scpls;charset=utf-8' with no gaps.
                        String audioType1Trim = audioType1.replaceAll(" ", "");

                        // pls电台处理
                        String url_Content = "";

                        // A PLS answer sets pls_Flag on the thread. The flag outlives this call
                        // and enables the move to the next entry when a later connection fails or
                        // answers with content-length.
                        if (CommUtils.existIgnoreCase(audioType1Trim, "audio/x-scpls")) {
                            thread.pls_Flag = 1;
                            if (CommUtils.existIgnoreCase(response.toString(), "content-length")) {
                                // GetContentLengthJNI receives the raw header bytes and its result
                                // sizes the body read; a negative result ends the run with -1.
                                int url_len = playbackEngine.GetContentLengthJNI(response.toString().getBytes());
                                LogUtils.DebugLog("pls url_len" + url_len);
                                if (url_len >= 0) {
                                    byte[] urlContent = new byte[url_len];
                                    // readFully blocks until exactly url_len bytes have arrived,
                                    // or throws EOFException at an early end, which the outer
                                    // catch turns into -1.
                                    inputStream.readFully(urlContent);
                                    url_Content = new String(urlContent);
                                } else {
                                    socket.close();
                                    inputStream.close();
                                    outputStream.close();
                                    return -1;
                                }
                            } else {
                                // Without content-length, a single read of up to 1024 bytes is
                                // taken as the whole file. Bytes that arrive later are not read,
                                // and unfilled slots stay zero and become part of the String.
                                byte[] urlContent = new byte[1024];
                                inputStream.read(urlContent);
                                url_Content = new String(urlContent);
                            }

                            inputStreamParaContent = new ByteArrayInputStream(url_Content.toString().getBytes());
                            readContent = new InputStreamReader(inputStreamParaContent);
                            readContent1 = null;
                            readContent1 = new BufferedReader(readContent);

                            while ((tempString2 = readContent1.readLine()) != null) {
                                if (CommUtils.existIgnoreCase(tempString2, "File")) {
                                    // Element 1 after splitting on '=' is the URL, so a URL that
                                    // itself contains '=' is cut at that sign.
                                    String[] pValues = tempString2.split("=");
                                    if (pValues.length >= 2) {
                                        SolteTro_M3u8List tmpItem = new SolteTro_M3u8List();
                                        tmpItem.ShoucastURL = pValues[1];
                                        LogUtils.DebugLog("pls tmpItem.ShoucastURL" + tmpItem.ShoucastURL);
                                        // Entries are appended to the shared vector after anything
                                        // an earlier call left there, and later they are chosen
                                        // through m_shoutcastUrlIndex.
                                        thread.iM3uUrlItems.add(tmpItem);
                                    }
                                }
                            }
                            // 有数据
                            if (thread.iM3uUrlItems.size() > playbackEngine.m_shoutcastUrlIndex) {
                                // The entry at the engine's current m_shoutcastUrlIndex becomes
                                // the next URL. When the vector is too short for that index, the
                                // code falls through to the remaining checks.
                                String realUrl = thread.iM3uUrlItems.get(playbackEngine.m_shoutcastUrlIndex).ShoucastURL;
                                LogUtils.DebugLog("pls realUrl: " + realUrl);
                                int icount = CommUtils.existIndexIgnoreCase(realUrl, "http://");
                                if (icount < 0) {
                                    socket.close();
                                    inputStream.close();
                                    outputStream.close();
                                    LogUtils.DebugLog("hls 失败重新连接");
                                    return -1;
                                }
                                playData.m_shoutcastUrl = realUrl;

                                socket.close();
                                inputStream.close();
                                outputStream.close();
                                // The PLS body is only a list, so the socket is closed and the
                                // caller reconnects to the chosen entry.
                                return PlayEngineManager.LIVE_TYPE_PLS_RECONNECT;
                            }
                        }

                        // M3U/M3U8 playlists (any type containing 'mpegurl') and HTML pages are
                        // both treated as URL lists: the body is read, split into lines and parsed
                        // below.
                        if (CommUtils.existIgnoreCase(audioType1Trim, "mpegurl")
                                || CommUtils.existIgnoreCase(audioType1Trim, "text/html")) {

                            if (CommUtils.existIgnoreCase(response.toString(), "content-length")) {
                                int url_len = playbackEngine.GetContentLengthJNI(response.toString().getBytes());
                                // A length of zero or less ends the run with -1, so an empty list
                                // body is never parsed.
                                if (url_len <= 0) {
                                    socket.close();
                                    inputStream.close();
                                    outputStream.close();
                                    return -1;
                                }
                                byte[] urlContent = new byte[url_len];
                                inputStream.readFully(urlContent);
                                url_Content = new String(urlContent);
                            } else {

                                // Without content-length, one line is read byte by byte up to the
                                // first '\r' or '\n'. For a chunked body this line is the size of
                                // the first chunk; otherwise the line is the whole content.
                                int readcount = 0;
                                StringBuffer url_Content1 = new StringBuffer(1024);
                                while (true) {
                                    // Check if task has been paused by main thread
                                    if (thread.isStop()) {
                                        socket.close();
                                        inputStream.close();
                                        outputStream.close();
                                        return 0;
                                    }
                                    // 读数据
                                    b_read = inputStream.read(buffer);
                                    // End of stream before any byte means there is no body and
                                    // returns -1; end of stream after some bytes keeps what was
                                    // read.
                                    if ((b_read < 0 && readcount == 0)) {
                                        socket.close();
                                        inputStream.close();
                                        outputStream.close();
                                        return -1;
                                    }

                                    if (b_read < 0 && readcount > 0) {
                                        break;
                                    }

                                    vc_reader = new String(buffer);
                                    readcount++;

                                    // The line terminator is counted in readcount but not stored,
                                    // and the '\n' of a '\r\n' pair stays in the stream.
                                    if (vc_reader.equals("\r") || vc_reader.equals("\n")) {
                                        break;
                                    }
                                    url_Content1.append(vc_reader);
                                }
                                url_Content = url_Content1.toString();
                                // For chunked transfer the line read above is the first chunk's
                                // size in hex, so '1a3' gives 419 and exactly that many bytes are
                                // read as the playlist. Later chunks are not read.
                                if (CommUtils.existIgnoreCase(response.toString(), "chunked")) {
                                    url_Content = url_Content.replaceAll(" ", "");
                                    // Spaces are stripped before the size is parsed in base 16; a
                                    // result of zero or less ends the run with -1.
                                    int datalen = CommUtils.convert2int(url_Content, 16);
                                    if (datalen <= 0) {
                                        socket.close();
                                        inputStream.close();
                                        outputStream.close();
                                        return -1;
                                    }
                                    // readFully waits until the whole chunk has arrived.
                                    byte[] urlContent = new byte[datalen];
                                    inputStream.readFully(urlContent);
                                    url_Content = new String(urlContent);
                                }
                            }

                            // In HTML, every space becomes a line break, so URLs separated by
                            // spaces each land on their own line for the parser below.
                            if (CommUtils.existIgnoreCase(audioType1Trim, "text/html")) {
                                url_Content = url_Content.replace(" ", "\r\n");
                            }

                            LogUtils.x("-----hls url_Content " + url_Content);
                            // m_capacity is a running byte count that is reported to the UI;
                            // playlist text counts with its character length.
                            playbackEngine.m_capacity += url_Content.length();
                            playbackEngine.sendCapacityToUI(playbackEngine.m_capacity);

                            String realUrl = "";
                            inputStreamParaContent = new ByteArrayInputStream(url_Content.toString().getBytes());
                            readContent = new InputStreamReader(inputStreamParaContent);
                            readContent1 = null;
                            readContent1 = new BufferedReader(readContent);
                            // Parser state. findExInf means the previous line was #EXTINF, so the
                            // current line names a segment. findNewTs records that at least one
                            // unseen segment was added. tsTimeStamp carries the last #EXTINF
                            // duration over to its segment. findAACFile records that anything
                            // usable was found, and it stays 0 for a page with no playlist lines.
                            int findExInf = 0;
                            int findNewTs = 0;
                            double tsTimeStamp = 0.0;
                            int findAACFile = 0;
                            while ((tempString2 = readContent1.readLine()) != null) {
                                // The line after #EXTINF is the segment name, such as 'seg123.ts'
                                // or a full URL, and it is queued only when sameDataM3u8 does not
                                // find it.
                                if (findExInf == 1) {
                                    // 找到了
                                    findExInf = 0;
                                    findAACFile = 1;// 表示正常应该为aac文件
                                    if (!sameDataM3u8(tempString2, thread.iM3uUrlItems)) {
                                        // 没有找到
                                        SolteTro_M3u8List tmpItem = new SolteTro_M3u8List();
                                        tmpItem.M3u8FileID = tempString2;
                                        tmpItem.timeStamp = tsTimeStamp;
                                        // The new item keeps the duration from the #EXTINF line
                                        // before it. Items are appended, so older segments stay
                                        // ahead of newer ones and curM3U8Index moves forward
                                        // through them.
                                        thread.iM3uUrlItems.addElement(tmpItem);
                                        findNewTs = 1;
                                        // hls_Flag on the thread and hls_flag on the engine mark
                                        // the session as HLS. Once set, a refresh with no new
                                        // segments waits for the next poll instead of treating the
                                        // list as a set of stations.
                                        thread.hls_Flag = 1;
                                        playbackEngine.hls_flag = 1;
                                        // The engine keeps the last new segment's duration
                                        // truncated to whole seconds, so 9.984 becomes 9.
                                        playbackEngine.hls_timeStamp = (int) tsTimeStamp;
                                        LogUtils.DebugLog("hls tmpItem.M3u8FileID " + tmpItem.M3u8FileID + " playbackEngine.hls_timeStamp "
                                                + playbackEngine.hls_timeStamp);
                                    }
                                }

                                // Any line that contains '#' anywhere, not only one that starts
                                // with it, is treated as a tag and is never taken as a URL.
                                if (tempString2.indexOf("#") >= 0) {
                                    if (CommUtils.existIgnoreCase(tempString2, "#EXTINF")) {
                                        int time = tempString2.indexOf(":");
                                        // The duration is the text between the first ':' and the
                                        // last character, which drops the trailing comma:
                                        // '#EXTINF:10.000,' gives '10.000', which is 10.0.
                                        tsTimeStamp = CommUtils.StringToDouble(tempString2.substring(time + 1, tempString2.length() - 1));
                                        // If that parse gives 0.0, all the text after ':',
                                        // including its last character, is parsed as an integer
                                        // instead, so the duration becomes a whole number.
                                        if (tsTimeStamp == 0.0) {
                                            String tmp = tempString2.substring(time + 1, tempString2.length());
                                            tsTimeStamp = CommUtils.convert2int(tmp);
                                        }

                                        LogUtils.DebugLog("hls tsTimeStamp " + tsTimeStamp + " tempString2 " + tempString2);
                                        // findAACFile is set on the tag line itself, so a list
                                        // that has #EXTINF tags counts as usable even before any
                                        // segment name follows.
                                        findExInf = 1;
                                        findAACFile = 1;
                                    }
                                    // Tag lines never reach the URL tests below; the segment name
                                    // is handled on the next pass through findExInf.
                                    continue;
                                } else {
                                    // 地址

                                    int icount = CommUtils.existIndexIgnoreCase(tempString2, "http://");

                                    if (icount >= 0) {
                                        findAACFile = 1;
                                        playbackEngine.m_shoutcastUrlIndex = 0;
                                        SolteTro_M3u8List tmpItem = new SolteTro_M3u8List();
                                        tmpItem.ShoucastURL = tempString2;
                                        thread.iM3uUrlItems.addElement(tmpItem);
                                        continue;
                                    }
                                    // 非http开头 拼装在m3u8前面
                                    if (CommUtils.existIgnoreCase(tempString2, "m3u8")) {
                                        int count = playData.m_path.lastIndexOf("/");
                                        String path = "";
                                        if (count >= 0) {
                                            path = playData.m_path.substring(0, count);
                                        }
                                        findAACFile = 1;
                                        String subPath = path + "/" + tempString2;
                                        String totalUrlString = "http://" + playData.m_host + "/" + subPath;
                                        playbackEngine.m_shoutcastUrlIndex = 0;
                                        SolteTro_M3u8List tmpItem = new SolteTro_M3u8List();
                                        tmpItem.ShoucastURL = totalUrlString;
                                        thread.iM3uUrlItems.addElement(tmpItem);
                                    }

                                }

                            }// while
                            // Nothing usable (no #EXTINF, no http line, no m3u8 line) means the
                            // body was not a playlist, and the run ends with -1.
                            if (findAACFile == 0) {
                                socket.close();
                                inputStream.close();
                                outputStream.close();
                                return -1;
                            }

                            // With new segments, this method downloads them itself. Without new
                            // segments, an HLS session waits and reconnects, and any other list
                            // hands back the entry at m_shoutcastUrlIndex. An empty vector skips
                            // all of this and reaches the http check below with realUrl still
                            // empty, which returns -1.
                            if (thread.iM3uUrlItems.size() >= 1) {
                                if (findNewTs == 1) {
                                    // 找到了新的
                                    int needWait = 1;
                                    // needWait stays 1 after a normal pass over the segments, so
                                    // the method pauses in waitForHls before the playlist is
                                    // fetched again. loop is declared outside the for so that its
                                    // final value can be stored in curM3U8Index.
                                    int loop;
                                    // Starts at curM3U8Index, the first segment not yet played,
                                    // which the thread keeps across calls. After a failure it
                                    // points at the segment to retry; after a full pass it equals
                                    // the vector size, so the next refresh starts at the first
                                    // newly appended item.
                                    for (loop = thread.curM3U8Index; loop < thread.iM3uUrlItems.size(); loop++) {
                                        SolteTro_M3u8List tmpItem = thread.iM3uUrlItems.get(loop);
                                        // Only segment items, the ones with an M3u8FileID, are
                                        // fetched; PLS or variant items in the same vector are
                                        // skipped.
                                        if (!TextUtils.isEmpty(tmpItem.M3u8FileID)) {
                                            String subPath;
                                            String totalUrlString = "";
                                            boolean useSocket = false;
                                            // Absolute segment URLs go through HttpURLConnection;
                                            // relative ones are fetched over the raw socket that
                                            // is already open to the playlist server.
                                            if (CommUtils.existIgnoreCase(tmpItem.M3u8FileID, "http://")) {
                                                totalUrlString = tmpItem.M3u8FileID;
                                                useSocket = false;
                                            } else {
                                                useSocket = true;
                                                LogUtils.DebugLog("hls playData.m_shoutcastUrl " + playData.m_shoutcastUrl + " loop " + loop);
                                                String path = "";
                                                if (TextUtils.isEmpty(playData.m_shoutcastUrl)) {
                                                    int count = playData.m_path.lastIndexOf("/");
                                                    if (count >= 0) {
                                                        path = playData.m_path.substring(0, count);
                                                    }
                                                    if (tmpItem.M3u8FileID.indexOf("/") == 0) {
                                                        totalUrlString = "http://" + playData.m_host + tmpItem.M3u8FileID;
                                                    } else {
                                                        subPath = path + "/" + tmpItem.M3u8FileID;
                                                        totalUrlString = "http://" + playData.m_host + "/" + subPath;
                                                    }
                                                    LogUtils.DebugLog("hls totalUrlString 0" + totalUrlString);
                                                } else {
                                                    int count = playData.m_shoutcastUrl.lastIndexOf("/");
                                                    if (count >= 0) {
                                                        path = playData.m_shoutcastUrl.substring(0, count);
                                                    }
                                                    subPath = path + "/" + tmpItem.M3u8FileID;
                                                    totalUrlString = subPath;
                                                }
                                            }

                                            LogUtils.x("hls totalUrlString " + totalUrlString + " useSocket " + useSocket);

                                            // Each segment has its own try block, so any exception
                                            // skips this segment, closes the socket and returns
                                            // SHOUT_RECONNECT instead of -1.
                                            try {
                                                // rangeSize is the byte count of the segment body;
                                                // it stays 0 when no length can be found, which
                                                // leads to a reconnect after this block. is_input is
                                                // the stream that frames are read from, whichever
                                                // path opened it.
                                                int rangeSize = 0;
                                                InputStream is = null;
                                                DataInputStream is_input = null;
                                                HttpURLConnection hc = null;

                                                // 使用socket 先发送请求获取长度
                                                if (useSocket) {
                                                    // Host, address and port of a redirect target,
                                                    // filled in when a segment request is answered with
                                                    // Location and used by the next pass of the loop.
                                                    String locationHost = "";
                                                    String locationAddress = "";
                                                    String locationport = "";
                                                    boolean hasRelocation = false;
                                                    // Loops only to follow redirects. Each pass sends
                                                    // one request and reads its header, then continues
                                                    // after a Location, breaks with rangeSize set, or
                                                    // returns.
                                                    while (true) {
                                                        totalUrlString = totalUrlString.substring(7, totalUrlString.length());
                                                        int count = totalUrlString.indexOf("/");
                                                        String pathString = totalUrlString.substring(count + 1, totalUrlString.length());
                                                        // Without a redirect, the request reuses the socket
                                                        // and streams already connected for the playlist,
                                                        // relies on the server keeping the connection open,
                                                        // and keeps m_host as the Host header.
                                                        if (!hasRelocation) {
                                                            sendM = "GET /" + pathString + " HTTP/1.1\r\nAccept: */*\r\n"
                                                                    + "User-Agent: Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.93 Safari/537.36\r\n"
                                                                    + "Host: " + playData.m_host + "\r\n"
                                                                    + "Referer: http://bfq.cnr.cn/bfq2010/zgzs.html\r\n"
                                                                    + "Pragma: no-cache,rate=1.000000,stream-time=0,stream-offset=4294967295:4294967295,request-context=2,max-duration=0\r\n"
                                                                    + "Pragma: xPlayStrm=1\r\n"
                                                                    + "Pragma: xClientGUID={3300AD50-2C39-46c0-AE0A-EB8774A38239}\r\n"
                                                                    + "icy-metadata:1\r\n" + "Connection:Keep-Alive\r\n"
                                                                    + "Pragma: stream-switch-count=1\r\nPragma: stream-switch-entry=ffff:1:0 \r\n\r\n";


                                                        } else {
                                                            // After a redirect, a new socket is opened to
                                                            // locationAddress:locationport, either directly or
                                                            // through a new proxy CONNECT tunnel; the previous
                                                            // socket was closed before the continue.
                                                            socket = new Socket();
                                                            // 是否使用代理
                                                            if (SolteTroConfig.isAllow()) {
                                                                String encodedLogin = BASE64Encoder.encode(SolteTroConfig.headerString.getBytes());
                                                                InetSocketAddress isa = null;
                                                                isa = new InetSocketAddress(SolteTroConfig.PROXY_HOST,
                                                                        SolteTroConfig.PROXY_PORT_TCP);
                                                                LogUtils.x("hls PlayEngineManager connect start isa: " + isa);
                                                                socket.connect(isa, PlayEngineManager.SOCKET_TIMEOUT);// 连接
                                                                LogUtils.x("hls PlayEngineManager connect end");

                                                                socket.setSoTimeout(PlayEngineManager.SOCKET_TIMEOUT);// 设置阻塞时间
                                                                socket.setKeepAlive(true);
                                                                InetAddress serverAddr = null;

                                                                LogUtils.x("hls 发送鉴权 PlayEngineManager Http_Protocol Domin "
                                                                        + playData.m_address + " playData.m_port=" + playData.m_port
                                                                        + " playData.m_host " + playData.m_host + "playData.m_path "
                                                                        + playData.m_path);

                                                                // 域名ip转换
                                                                serverAddr = InetAddress.getByName(locationAddress);

                                                                // The redirect host is resolved just above, and an
                                                                // unknown name throws into the per-segment catch,
                                                                // which returns SHOUT_RECONNECT.
                                                                InetSocketAddress isa2 = new InetSocketAddress(
                                                                        serverAddr.getHostAddress(), CommUtils.convert2int(locationport));

                                                                // the tunnel goes to the redirect's own host and port
                                                                sendM = "CONNECT " + locationAddress + ":" + locationport
                                                                        + " HTTP/1.1\r\n" + "Host: " + locationAddress + ":"
                                                                        + locationport + "\r\n" + "Proxy-Connection: Keep-Alive\r\n"
                                                                        + "Proxy-Authorization: Basic " + encodedLogin + "\r\n\r\n";

                                                                // 不输出鉴权信息
                                                                LogUtils.x("hls sendM CONNECT " + locationAddress + ":" + locationport);
                                                                // 输出流
                                                                outputStream = socket.getOutputStream();
                                                                // The proxy reply is again read one byte at a time,
                                                                // so the tunnel stays positioned at the start of the
                                                                // server's response.
                                                                inputStream = new DataInputStream(socket.getInputStream());
                                                                outputStream.write(sendM.getBytes());

                                                                // 发送请求
                                                                buffer = new byte[1];
                                                                b_read = 0;
                                                                response = new StringBuffer(1024);
                                                                vc_reader = "";
                                                                linend = 0;
                                                                while (true) {
                                                                    // Check if task has been paused by main thread
                                                                    if (thread.isStop()) {
                                                                        socket.close();
                                                                        inputStream.close();
                                                                        outputStream.close();
                                                                        return 0;
                                                                    }
                                                                    // 读数据
                                                                    b_read = inputStream.read(buffer);
                                                                    if (b_read < 0) {
                                                                        socket.close();
                                                                        inputStream.close();
                                                                        outputStream.close();
                                                                        return -1;
                                                                    }
                                                                    vc_reader = new String(buffer);
                                                                    response.append(vc_reader);
                                                                    if (linend == 1 && vc_reader.equals("\r")) {
                                                                        b_read = inputStream.read(buffer);
                                                                        vc_reader = new String(buffer);
                                                                        response.append(vc_reader);
                                                                        // 获取到了响应值，跳出循环
                                                                        LogUtils.x("hls PlayEngineManager response" + response);
                                                                        break;
                                                                    }
                                                                    if (vc_reader.equals("\n")) {
                                                                        linend = 1;
                                                                    } else {
                                                                        linend = 0;
                                                                    }
                                                                }


                                                            } else {
                                                                InetAddress serverAddr = null;

                                                                LogUtils.DebugLog("hls PlayEngineManager Http_Protocol Domin "
                                                                        + playData.m_address + " playData.m_port=" + playData.m_port
                                                                        + " playData.m_host " + playData.m_host + "playData.m_path "
                                                                        + playData.m_path);

                                                                // the redirect's own host and port
                                                                serverAddr = InetAddress.getByName(locationAddress);
                                                                InetSocketAddress isa = null;

                                                                isa = new InetSocketAddress(serverAddr.getHostAddress(),
                                                                        CommUtils.convert2int(locationport));
                                                                LogUtils.DebugLog("hls PlayEngineManager connect start isa: " + isa);
                                                                socket.connect(isa, PlayEngineManager.SOCKET_TIMEOUT);// 连接
                                                                LogUtils.DebugLog("hls PlayEngineManager connect end");
                                                                socket.setSoTimeout(PlayEngineManager.SOCKET_TIMEOUT);// 设置阻塞时间
                                                                socket.setKeepAlive(true);
                                                            }

                                                            // The Host header now names the redirect host, with
                                                            // its port if it had one.
                                                            sendM = "GET /" + pathString + " HTTP/1.1\r\nAccept: */*\r\n"
                                                                    + "User-Agent: Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.93 Safari/537.36\r\n"
                                                                    + "Host: " + locationHost + "\r\n"
                                                                    + "Referer: http://bfq.cnr.cn/bfq2010/zgzs.html\r\n"
                                                                    + "Pragma: no-cache,rate=1.000000,stream-time=0,stream-offset=4294967295:4294967295,request-context=2,max-duration=0\r\n"
                                                                    + "Pragma: xPlayStrm=1\r\n"
                                                                    + "Pragma: xClientGUID={3300AD50-2C39-46c0-AE0A-EB8774A38239}\r\n"
                                                                    + "icy-metadata:1\r\n" + "Connection:Keep-Alive\r\n"
                                                                    + "Pragma: stream-switch-count=1\r\nPragma: stream-switch-entry=ffff:1:0 \r\n\r\n";

                                                            // 输出流
                                                            outputStream = socket.getOutputStream();
                                                            // Fresh streams are wrapped around the new socket;
                                                            // the request itself is written after this branch,
                                                            // in code shared with the case without a redirect.
                                                            inputStream = new DataInputStream(socket.getInputStream());
                                                        }
                                                        LogUtils.DebugLog("hls aac sendM" + sendM);
                                                        // 输入流
                                                        is_input = inputStream;
                                                        // One write serves both cases, so at this point
                                                        // sendM must hold the GET request, not the CONNECT.
                                                        outputStream.write(sendM.getBytes());
                                                        // 发送请求
                                                        buffer = new byte[1];
                                                        b_read = 0;
                                                        response = new StringBuffer(1024);
                                                        vc_reader = "";
                                                        linend = 0;
                                                        // Reads the segment's response header with the same
                                                        // blank-line detection used above.
                                                        while (true) {
                                                            // Check if task has been paused by main thread
                                                            if (thread.isStop()) {
                                                                socket.close();
                                                                inputStream.close();
                                                                outputStream.close();
                                                                return 0;
                                                            }
                                                            // 读数据
                                                            b_read = inputStream.read(buffer);
                                                            // A closed connection here is not treated as fatal:
                                                            // curM3U8Index stays on this segment, so the next
                                                            // call asks for it again over a new connection.
                                                            if (b_read < 0) {
                                                                socket.close();
                                                                inputStream.close();
                                                                outputStream.close();
                                                                LogUtils.DebugLog("hls b" + b_read);
                                                                thread.curM3U8Index = loop;
                                                                return PlayEngineManager.LIVE_TYPE_SHOUT_RECONNECT;
                                                            }
                                                            vc_reader = new String(buffer);
                                                            response.append(vc_reader);
                                                            if (linend == 1 && vc_reader.equals("\r")) {
                                                                b_read = inputStream.read(buffer);
                                                                vc_reader = new String(buffer);
                                                                response.append(vc_reader);
                                                                // 获取到了响应值，跳出循环
                                                                LogUtils.DebugLog("hls aac response" + response);
                                                                break;
                                                            }
                                                            if (vc_reader.equals("\n")) {
                                                                linend = 1;
                                                            } else {
                                                                linend = 0;
                                                            }
                                                        }
                                                        // For the first segment of a session, while
                                                        // m_getInitPara is still 0, the engine switches to
                                                        // AAC in an HLS container and the thread is told
                                                        // which data type to expect. m_getInitPara itself
                                                        // becomes 1 only once the first ADTS header is
                                                        // parsed below.
                                                        if (thread.m_getInitPara == 0) {
                                                            playbackEngine.heartPara.container = "hls";
                                                            playbackEngine.heartPara.audio_Content = "aac";
                                                            playbackEngine.m_audioMode = PlayEngineManager.LIVE_TYPE_AAC;
                                                            thread.notifyHaveDataType(playbackEngine.m_audioMode);
                                                            LogUtils.DebugLog("hls thread.hls_Flag " + thread.hls_Flag);
                                                        }
                                                        // A segment redirect is followed in place: its URL
                                                        // is split into host, address and port, and the loop
                                                        // sends the request again instead of returning.
                                                        if (CommUtils.existIgnoreCase(response.toString(), "location")) {
                                                            int locationIndex = CommUtils.existIndexIgnoreCase(response.toString(),
                                                                    "location");
                                                            String subAddress1 = response.toString().substring(locationIndex,
                                                                    response.toString().length());
                                                            int endIndex = subAddress1.indexOf("\r");
                                                            String subAddress = subAddress1.substring(10, endIndex);
                                                            int icount = CommUtils.existIndexIgnoreCase(subAddress, "http://");
                                                            if (icount < 0) {
                                                                socket.close();
                                                                inputStream.close();
                                                                outputStream.close();
                                                                return -1;
                                                            }
                                                            subAddress = subAddress.substring(7, subAddress.length());
                                                            int endPos = subAddress.indexOf("/");
                                                            locationHost = subAddress.substring(0, endPos);
                                                            int start = locationHost.indexOf(":");
                                                            if (start > 0) {
                                                                locationAddress = locationHost.substring(0, start);
                                                                locationport = locationHost.substring(start + 1,
                                                                        locationHost.length());
                                                            } else {
                                                                locationAddress = locationHost;
                                                                // Without an explicit port, 80 is used.
                                                                locationport = "80";
                                                            }

                                                            totalUrlString = subAddress;
                                                            socket.close();
                                                            inputStream.close();
                                                            outputStream.close();
                                                            // The socket is closed before continue because the
                                                            // next pass opens a new one whenever hasRelocation
                                                            // is true.
                                                            hasRelocation = true;
                                                            continue;
                                                        }

                                                        // hasRelocation is local to this segment, so the
                                                        // next segment sends its request on whichever socket
                                                        // is current.
                                                        hasRelocation = false;

                                                        // A status line without '200', such as 404 or 503,
                                                        // ends the run with SHOUT_RECONNECT and curM3U8Index
                                                        // on this segment, so the segment is requested again
                                                        // after the caller reconnects.
                                                        if (response.toString().split("\r\n")[0].indexOf("200") < 0) {
                                                            socket.close();
                                                            inputStream.close();
                                                            outputStream.close();
                                                            thread.curM3U8Index = loop;
                                                            LogUtils.DebugLog("hls response" + response);
                                                            return PlayEngineManager.LIVE_TYPE_SHOUT_RECONNECT;
                                                        }

                                                        // With content-length, the body size is known and
                                                        // the request loop ends. A negative result from
                                                        // GetContentLengthJNI leads to a reconnect on this
                                                        // segment.
                                                        if (CommUtils.existIgnoreCase(response.toString(), "content-length")) {
                                                            rangeSize = playbackEngine.GetContentLengthJNI(response.toString().getBytes());
                                                            if (rangeSize >= 0) {
                                                                break;
                                                            } else {
                                                                LogUtils.DebugLog("hls rangeSize<0 " + rangeSize);
                                                                socket.close();
                                                                inputStream.close();
                                                                outputStream.close();
                                                                thread.curM3U8Index = loop;
                                                                return PlayEngineManager.LIVE_TYPE_SHOUT_RECONNECT;
                                                            }
                                                        }

                                                        // Without content-length, the first body line is
                                                        // read up to '\r' or '\n'. If the answer is chunked,
                                                        // that line is the chunk size in hex and becomes
                                                        // rangeSize, so only the first chunk's bytes are
                                                        // parsed as frames.
                                                        int readcount = 0;
                                                        StringBuffer url_Content1 = new StringBuffer(1024);
                                                        while (true) {
                                                            // Check if task has been paused by main thread
                                                            if (thread.isStop()) {
                                                                socket.close();
                                                                inputStream.close();
                                                                outputStream.close();
                                                                return 0;
                                                            }
                                                            // 读数据
                                                            b_read = inputStream.read(buffer);
                                                            // End of stream before any body byte returns
                                                            // SHOUT_RECONNECT without moving curM3U8Index.
                                                            if ((b_read < 0 && readcount == 0)) {
                                                                socket.close();
                                                                inputStream.close();
                                                                outputStream.close();
                                                                LogUtils.DebugLog("hls b<0 " + b_read);
                                                                return PlayEngineManager.LIVE_TYPE_SHOUT_RECONNECT;
                                                            }

                                                            if (b_read < 0 && readcount > 0) {
                                                                break;
                                                            }

                                                            vc_reader = new String(buffer);
                                                            readcount++;

                                                            if (vc_reader.equals("\r") || vc_reader.equals("\n")) {
                                                                break;
                                                            }
                                                            url_Content1.append(vc_reader);
                                                        }
                                                        url_Content = url_Content1.toString();
                                                        if (CommUtils.existIgnoreCase(response.toString(), "chunked")) {
                                                            url_Content = url_Content.replaceAll(" ", "");
                                                            // '2000' in hex gives 8192 bytes to parse, for
                                                            // example; zero or less reconnects on this segment.
                                                            rangeSize = CommUtils.convert2int(url_Content, 16);
                                                            if (rangeSize <= 0) {
                                                                socket.close();
                                                                inputStream.close();
                                                                outputStream.close();
                                                                thread.curM3U8Index = loop;
                                                                LogUtils.DebugLog("hls rangeSize<0 " + rangeSize);
                                                                return PlayEngineManager.LIVE_TYPE_SHOUT_RECONNECT;
                                                            }
                                                        }

                                                        // Reached with rangeSize still 0 when the answer is
                                                        // neither sized nor chunked; the code after the
                                                        // frame loop then reconnects.
                                                        break;
                                                    }


                                                } else {
                                                    // Absolute URLs use HttpURLConnection, which manages
                                                    // its own connection, proxy and redirects; the raw
                                                    // socket is left untouched during this fetch.
                                                    URL url = new URL(totalUrlString);
                                                    // Through the proxy, this path uses the proxy's HTTP
                                                    // port rather than the TCP port used for CONNECT,
                                                    // and it adds a Basic Authorization header built
                                                    // from headerString.
                                                    if (SolteTroConfig.isAllow()) {
                                                        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                                                                SolteTroConfig.PROXY_HOST, SolteTroConfig.PROXY_PORT_HTTP));
                                                        hc = (HttpURLConnection) url.openConnection(proxy);

                                                        String encodedLogin = BASE64Encoder.encode(SolteTroConfig.headerString.getBytes());// 认证
                                                        hc.setRequestProperty("Authorization", "Basic " + encodedLogin);
                                                    } else {
                                                        hc = (HttpURLConnection) url.openConnection();
                                                    }

                                                    // Redirects on this path are followed by
                                                    // HttpURLConnection itself.
                                                    hc.setInstanceFollowRedirects(true);// 跳转

                                                    // getResponseCode sends the request; a network
                                                    // failure throws into the per-segment catch.
                                                    int code = hc.getResponseCode();
                                                    LogUtils.x("hls code " + code);
                                                    // Any other code leaves rangeSize at 0 and is_input
                                                    // null, which leads to the reconnect after this
                                                    // block.
                                                    if (code == 206 || code == 200) {
                                                        String range = hc.getHeaderField("Content-Range");
                                                        String type = hc.getContentType();
                                                        LogUtils.DebugLog("hls type " + type);
                                                        if (thread.m_getInitPara == 0) {
                                                            playbackEngine.heartPara.container = "hls";
                                                            playbackEngine.heartPara.audio_Content = "aac";
                                                            playbackEngine.m_audioMode = PlayEngineManager.LIVE_TYPE_AAC;
                                                            thread.notifyHaveDataType(playbackEngine.m_audioMode);
                                                            LogUtils.DebugLog("hls thread.hls_Flag " + thread.hls_Flag);
                                                        }

                                                        // With a Content-Range such as 'bytes
                                                        // 0-49999/50000', the total after '/' is used, 50000
                                                        // here. Otherwise Content-Length is used, which is
                                                        // -1 when the server sends none.
                                                        if (!TextUtils.isEmpty(range)) {
                                                            String[] v = range.split("/");
                                                            if (v.length >= 2) {
                                                                rangeSize = CommUtils.convert2int(v[1]);
                                                            }
                                                        } else {
                                                            rangeSize = hc.getContentLength();
                                                        }
                                                        // Unlike the socket path, this path adds the segment
                                                        // size to m_capacity, so a -1 length subtracts one
                                                        // from the count.
                                                        playbackEngine.m_capacity += rangeSize;
                                                        playbackEngine.sendCapacityToUI(playbackEngine.m_capacity);

                                                        LogUtils.x("hls getContentLength " + rangeSize);
                                                        is = hc.getInputStream();
                                                        // Frames are read through a DataInputStream over the
                                                        // connection's stream, with the same frame code as
                                                        // the socket path.
                                                        is_input = new DataInputStream(is);
                                                    }
                                                }

                                                LogUtils.DebugLog("hls aac rangeSize" + rangeSize);

                                                // 正常处理
                                                if (rangeSize > 0) {
                                                    // getSize counts the bytes consumed from the segment
                                                    // body, so the loop stops at the segment's end and
                                                    // the next segment can be read from the same socket.
                                                    int getSize = 0;
                                                    while (true) {
                                                        // The segment is left as soon as m_audioMode is no
                                                        // longer AAC.
                                                        if (playbackEngine.m_audioMode != PlayEngineManager.LIVE_TYPE_AAC) {
                                                            break;
                                                        }

                                                        if (getSize < rangeSize) {
                                                            // aac数据
                                                            int syncword;
                                                            String para;
                                                            String seqsyncHeader;
                                                            // Two bytes are read and turned into 8-character
                                                            // binary strings to test for the 12-bit ADTS sync
                                                            // word, which is all ones.
                                                            syncword = is_input.read();
                                                            para = Integer.toBinaryString(syncword);
                                                            // Integer.toBinaryString drops leading zeros, so
                                                            // 0x0F gives '1111', which is padded to '00001111'.
                                                            while (para.length() < 8) {
                                                                // 不够8位
                                                                para = "0" + para;
                                                            }

                                                            // sync words;
                                                            int syncword2 = is_input.read();
                                                            String para2 = Integer.toBinaryString(syncword2);

                                                            while (para2.length() < 8) {
                                                                // 不够8位
                                                                para2 = "0" + para2;
                                                            }
                                                            seqsyncHeader = para + para2;
                                                            // The first 12 of the 16 bits must all be 1: 0xFF
                                                            // 0xF1 gives '1111111111110001', a match, while 0xFF
                                                            // 0xE1 does not match.
                                                            String syncString = seqsyncHeader.substring(0, 12);
                                                            // The two bytes count toward getSize whether or not
                                                            // they match.
                                                            getSize += 2;
                                                            if (syncString.equals("111111111111")) {
                                                                // The third and fourth ADTS header bytes are read
                                                                // next. In their 16-bit string, bits 2-5 are the
                                                                // sampling-frequency index and bits 7-9 the channel
                                                                // configuration. Bytes 0x50 0x80 give
                                                                // '0101000010000000', so the index is '0100' = 4 and
                                                                // the channels are '010' = 2.
                                                                syncword = is_input.read();
                                                                para = Integer.toBinaryString(syncword);
                                                                while (para.length() < 8) {
                                                                    // 不够8位
                                                                    para = "0" + para;
                                                                }
                                                                syncword = is_input.read();
                                                                para2 = Integer.toBinaryString(syncword);

                                                                while (para2.length() < 8) {
                                                                    // 不够8位
                                                                    para2 = "0" + para2;
                                                                }
                                                                String seqPara = para + para2;
                                                                String sample_index = seqPara.substring(2, 6);
                                                                int intsample_index = Integer.valueOf(sample_index, 2);
                                                                String aacchannel = seqPara.substring(7, 10);

                                                                // Only the first ADTS header of a session fills in
                                                                // the decoder parameters and builds
                                                                // playbackEngine.flvRealFile. After that
                                                                // m_getInitPara stays 1, and later headers only
                                                                // supply frame lengths.
                                                                if (thread.m_getInitPara == 0) {
                                                                    thread.m_getInitPara = 1;
                                                                    playbackEngine.nChannels = Integer.valueOf(aacchannel, 2);
                                                                    playbackEngine.aacSample_Index = intsample_index;
                                                                    playbackEngine.nChannels_decoder = playbackEngine.nChannels;// 初始化

                                                                    LogUtils.DebugLog("hls 音频参数nChannels: " + playbackEngine.nChannels + " aacSample_Index "
                                                                            + playbackEngine.aacSample_Index);

                                                                    // 构造头文件
                                                                    playbackEngine.flvRealFile = new byte[19];
                                                                    // flvRealFile is a 19-byte FLV audio tag that
                                                                    // carries the AAC sequence header. Byte 0 is tag
                                                                    // type 8 (audio), bytes 1-3 are the data size 4,
                                                                    // bytes 4-10 are a zero timestamp and stream id,
                                                                    // byte 11 holds the sound flags 0xAF (AAC), byte 12
                                                                    // is packet type 0 (sequence header), bytes 13-14
                                                                    // are the AudioSpecificConfig, and bytes 15-18 are
                                                                    // the previous-tag size.
                                                                    playbackEngine.flvRealFile[0] = 8;
                                                                    byte[] framesize = new byte[3];
                                                                    int temp = 4;
                                                                    // Writes temp big-endian into the three bytes,
                                                                    // lowest byte last, so 4 becomes 00 00 04.
                                                                    for (int i = framesize.length - 1; i > -1; i--) {
                                                                        framesize[i] = new Integer(temp & 0xff).byteValue();
                                                                        temp = temp >> 8;
                                                                    }
                                                                    playbackEngine.flvRealFile[1] = framesize[0];
                                                                    playbackEngine.flvRealFile[2] = framesize[1];
                                                                    playbackEngine.flvRealFile[3] = framesize[2];

                                                                    for (int flvloop = 4; flvloop < 11; flvloop++) {
                                                                        playbackEngine.flvRealFile[flvloop] = 0;
                                                                    }
                                                                    Integer it = 0xAF;
                                                                    playbackEngine.flvRealFile[11] = it.byteValue();

                                                                    it = 0x00;
                                                                    playbackEngine.flvRealFile[12] = it.byteValue();

                                                                    // 可以只取后4位
                                                                    String flvChannel = Integer.toBinaryString(playbackEngine.nChannels);
                                                                    // The channel count is padded to four bits.
                                                                    // sample_index already has four characters from
                                                                    // substring(2, 6), so its padding loop leaves it
                                                                    // unchanged.
                                                                    while (flvChannel.length() < 4) {
                                                                        // 不够4位
                                                                        flvChannel = "0" + flvChannel;
                                                                    }

                                                                    while (sample_index.length() < 4) {
                                                                        // 不够4位
                                                                        sample_index = "0" + sample_index;
                                                                    }

                                                                    // The AudioSpecificConfig as bits: '00010' is object
                                                                    // type 2 (AAC LC), followed by the 4-bit frequency
                                                                    // index, the 4-bit channel configuration and three
                                                                    // zero flag bits, 16 bits in all. With index 0100
                                                                    // and channels 0010 this is '0001001000010000',
                                                                    // which is split below into 0x12 and 0x10.
                                                                    String flvFlag = "00010" + sample_index + flvChannel + "000";

                                                                    LogUtils.DebugLog("hls sample_index " + sample_index + " flvChannel "
                                                                            + flvChannel + " flvFlag " + flvFlag);

                                                                    // The 16 bit characters are split into two
                                                                    // 8-character halves, and each half is parsed in
                                                                    // base 2.
                                                                    String second = flvFlag.substring(0, 8);
                                                                    String third = flvFlag.substring(8, 16);
                                                                    LogUtils.DebugLog("hls second " + second + " third " + third);
                                                                    int secondbyte = Integer.valueOf(second, 2);
                                                                    int thirdbyte = Integer.valueOf(third, 2);
                                                                    LogUtils.DebugLog("hls secondbyte " + secondbyte + " thirdbyte "
                                                                            + thirdbyte);
                                                                    it = secondbyte;
                                                                    playbackEngine.flvRealFile[13] = it.byteValue();

                                                                    it = thirdbyte;
                                                                    playbackEngine.flvRealFile[14] = it.byteValue();

                                                                    // The previous-tag size is 15 in four big-endian
                                                                    // bytes (00 00 00 0F), the length of the whole tag:
                                                                    // 11 header bytes plus 4 data bytes.
                                                                    framesize = new byte[4];
                                                                    temp = 15;
                                                                    for (int i = framesize.length - 1; i > -1; i--) {
                                                                        framesize[i] = new Integer(temp & 0xff).byteValue();
                                                                        temp = temp >> 8;
                                                                    }
                                                                    playbackEngine.flvRealFile[15] = framesize[0];
                                                                    playbackEngine.flvRealFile[16] = framesize[1];
                                                                    playbackEngine.flvRealFile[17] = framesize[2];
                                                                    playbackEngine.flvRealFile[18] = framesize[3];

                                                                }

                                                                // The fifth and sixth header bytes are read; their
                                                                // first 11 bits are taken as the frame length.
                                                                syncword = is_input.read();
                                                                para = Integer.toBinaryString(syncword);
                                                                while (para.length() < 8) {
                                                                    // 不够8位
                                                                    para = "0" + para;
                                                                }
                                                                syncword = is_input.read();
                                                                para2 = Integer.toBinaryString(syncword);

                                                                while (para2.length() < 8) {
                                                                    // 不够8位
                                                                    para2 = "0" + para2;
                                                                }
                                                                String seqLen = para + para2;

                                                                // not protect
                                                                String frameString = seqLen.substring(0, 11);
                                                                // Six is subtracted for the header bytes already
                                                                // read, so frameLen is what remains: a value of 400
                                                                // gives frameLen 394. A value below 6 leaves the
                                                                // segment loop.
                                                                int frameLen = Integer.valueOf(frameString, 2) - 6;
                                                                if (frameLen < 0) {
                                                                    LogUtils.DebugLog("hls frameLen < 0");
                                                                    break;
                                                                }
                                                                // readFully blocks until the frame is complete, or
                                                                // throws at end of stream; the per-segment catch
                                                                // then reconnects starting with the next segment.
                                                                byte[] frame = new byte[frameLen];
                                                                is_input.readFully(frame);

                                                                if (frameLen >= 0) {
                                                                    SolteTro_ItemPayload itemPay = new SolteTro_ItemPayload();
                                                                    itemPay.data = frame;
                                                                    itemPay.errorcode = 0;
                                                                    // The payload is stamped with the per-frame duration
                                                                    // computed for the previous frame, so the first
                                                                    // frame of a run carries whatever timeStamp the
                                                                    // engine already held.
                                                                    itemPay.timeStamp = playbackEngine.timeStamp;

                                                                    // Together with the 2 sync bytes counted earlier,
                                                                    // one frame adds frameLen + 6 to getSize, which is
                                                                    // 400 in the example above.
                                                                    getSize += (frameLen + 4);
                                                                    // The frame duration in milliseconds spreads the
                                                                    // segment's #EXTINF duration over an estimated frame
                                                                    // count. rangeSize 40000 with a 400-byte frame gives
                                                                    // 100 frames, and a 10.0 s segment then gives 10000
                                                                    // / 100 = 100 ms.
                                                                    int framecount = rangeSize / (frameLen + 6);
                                                                    playbackEngine.timeStamp = (int) (tmpItem.timeStamp * 1000 / framecount);

                                                                    // Frames of 16 bytes or less are counted toward
                                                                    // getSize but not queued.
                                                                    if (frameLen > 16) {
                                                                        thread.addItemPayload(itemPay);
                                                                    } else {
                                                                        LogUtils.DebugLog("hls  frameLen " + frameLen);
                                                                    }
                                                                    // Goes on to the next frame, with getSize carrying
                                                                    // the running total.
                                                                    continue;
                                                                }
                                                                LogUtils.DebugLog("hls frameLen < 0");
                                                                break;
                                                            } else {
                                                                // With no sync word, a third byte is read to test
                                                                // for an ID3 tag, which starts with the ASCII
                                                                // letters 'ID3' (0x49 0x44 0x33). If it is not one,
                                                                // the search goes on with the next two bytes, so it
                                                                // advances three bytes per miss.
                                                                int syncword3 = is_input.read();
                                                                getSize++;
                                                                // 不是ID3标签 继续查找
                                                                if (syncword != 0x49 || syncword2 != 0x44 || syncword3 != 0x33) {
                                                                    continue;
                                                                }

                                                                LogUtils.DebugLog("hls 存在ID3");
                                                                // The remaining 7 bytes of the 10-byte ID3 header
                                                                // are read. GetTagLenFromFile works out the tag
                                                                // length from them, and the 10 header bytes are
                                                                // subtracted to leave the tag body that is skipped.
                                                                byte[] id3Buf = new byte[7];
                                                                int ret = 0;
                                                                is_input.readFully(id3Buf);
                                                                ret = 7;
                                                                getSize += ret;
                                                                int id3len = playbackEngine.GetTagLenFromFile(id3Buf) - 10;
                                                                LogUtils.DebugLog("hls id3len " + id3len);
                                                                if (id3len > 0) {
                                                                    id3Buf = new byte[id3len];
                                                                    is_input.readFully(id3Buf);
                                                                    getSize += id3len;
                                                                    continue;
                                                                }
                                                                // A tag length of 10 or less ends the segment loop.
                                                                break;
                                                            }
                                                        } else {
                                                            // The segment is finished once getSize reaches
                                                            // rangeSize.
                                                            LogUtils.DebugLog("hls getSize >= rangeSize " + getSize + " rangeSize " + rangeSize);
                                                            break;
                                                        }
                                                    }
                                                    // Only the HttpURLConnection path closes its streams
                                                    // here. On the socket path the connection stays open
                                                    // for the next segment's request.
                                                    if (!useSocket) {
                                                        if (is != null) {
                                                            is.close();
                                                        }
                                                        if (is_input != null) {
                                                            is_input.close();
                                                        }
                                                        is_input.close();
                                                        if (hc != null) {
                                                            hc.disconnect();
                                                        }
                                                    }
                                                    // 处理下一个分片
                                                    continue;
                                                }
                                                // Reached when rangeSize is 0 or less, meaning no
                                                // usable segment length. Everything is closed and
                                                // the caller reconnects with curM3U8Index still on
                                                // this segment.
                                                socket.close();
                                                inputStream.close();
                                                outputStream.close();
                                                if (hc != null) {
                                                    hc.disconnect();
                                                }
                                                thread.curM3U8Index = loop;
                                                LogUtils.DebugLog("hls rangeSize 小于0 =" + rangeSize);
                                                return PlayEngineManager.LIVE_TYPE_SHOUT_RECONNECT;

                                            } catch (Exception e) {
                                                // An exception skips the failing segment: loop is
                                                // advanced before it is stored in curM3U8Index, and
                                                // SHOUT_RECONNECT is returned at once without
                                                // waiting for the next poll.
                                                loop++;
                                                socket.close();
                                                inputStream.close();
                                                outputStream.close();
                                                LogUtils.DebugLog("hls Exception e " + e);
                                                LogUtils.PST(e);
                                                // 异常不用等待
                                                needWait = 0;
                                                thread.curM3U8Index = loop;
                                                return PlayEngineManager.LIVE_TYPE_SHOUT_RECONNECT;
                                            }

                                        }
                                    }// loop
                                    // All new segments were played. curM3U8Index becomes the
                                    // vector size, so the next playlist fetch plays only the
                                    // segments it appends.
                                    thread.curM3U8Index = loop;
                                    // 需要更新
                                    socket.close();
                                    inputStream.close();
                                    outputStream.close();
                                    LogUtils.DebugLog("hls 需要更新m3u8的内容url: " + playData.m_shoutcastUrl);
                                    // Pauses in waitForHls before returning, so the playlist is
                                    // not requested again straight away.
                                    if (needWait == 1) {
                                        playbackEngine.waitForHls();
                                    }
                                    return PlayEngineManager.LIVE_TYPE_SHOUT_RECONNECT;
                                }

                                // 没有发现新的地址
                                if (thread.hls_Flag == 1) {
                                    // 走定时器
                                    playbackEngine.waitForHls();
                                    // In an HLS session, a playlist with no new segments waits for
                                    // the next poll and then asks for a reconnect to fetch the
                                    // playlist again.
                                    LogUtils.DebugLog("hls 没有新的地址轮空 : ");
                                    return PlayEngineManager.LIVE_TYPE_SHOUT_RECONNECT;
                                }
                                // 有数据
                                realUrl = thread.iM3uUrlItems.get(playbackEngine.m_shoutcastUrlIndex).ShoucastURL;
                            }

                            // For lists that are not HLS, the entry at m_shoutcastUrlIndex (reset
                            // to 0 when http or m3u8 lines were added) becomes the next URL. An
                            // empty vector leaves realUrl empty, and this check then returns -1.
                            int icount = CommUtils.existIndexIgnoreCase(realUrl, "http://");
                            if (icount < 0) {
                                socket.close();
                                inputStream.close();
                                outputStream.close();
                                return -1;
                            }

                            LogUtils.DebugLog("hls m_shoutcastUrl realUrl: " + realUrl);
                            playData.m_shoutcastUrl = realUrl;

                            socket.close();
                            inputStream.close();
                            outputStream.close();
                            // The caller then connects to the chosen stream or variant playlist.
                            return PlayEngineManager.LIVE_TYPE_SHOUT_RECONNECT;

                        }
                    }

                    // Stream answers: the header is parsed again for Content-Type, icy-metaint
                    // and, for PLS entries, Content-Length. This runs for every successful answer
                    // that the playlist branches above did not return from.
                    InputStream inputStreamPara = new ByteArrayInputStream(response.toString().getBytes());
                    InputStreamReader read1 = new InputStreamReader(inputStreamPara);
                    BufferedReader reader1 = null;
                    reader1 = new BufferedReader(read1);
                    String tempString1 = "";
                    // audioType, metaintLength and getMetaintLen collect the header values that
                    // the stream branches below depend on.
                    String audioType = "";
                    String metaintLength = "";
                    int getMetaintLen = 0;
                    // Lines without ':', such as the status line and the blank end line, are
                    // skipped.
                    while ((tempString1 = reader1.readLine()) != null) {
                        if (tempString1.indexOf(":") < 0) {
                            continue;
                        }
                        String[] pValues1 = tempString1.split("\\:");
                        if (pValues1.length >= 2) {
                            if (CommUtils.equalsIgnoreCase(pValues1[0], "content-type")) {
                                audioType = pValues1[1];
                            }
                            // icy-metaint gives the number of audio bytes between ICY metadata
                            // blocks, as in 'icy-metaint: 16000'; getMetaintLen records that the
                            // header was present.
                            if (CommUtils.equalsIgnoreCase(pValues1[0], "icy-metaint")) {
                                getMetaintLen = 1;
                                metaintLength = pValues1[1];
                            }
                            // A PLS entry that answers with content-length is treated as not being
                            // a live stream: the index moves to the next entry, and PLS_RECONNECT
                            // is returned when one exists.
                            if (CommUtils.equalsIgnoreCase(pValues1[0], "content-length") && thread.pls_Flag == 1) {
                                playbackEngine.m_shoutcastUrlIndex++;
                                if (thread.iM3uUrlItems.size() > playbackEngine.m_shoutcastUrlIndex) {
                                    String realUrl = thread.iM3uUrlItems.get(playbackEngine.m_shoutcastUrlIndex).ShoucastURL;
                                    LogUtils.DebugLog("hls m3u8的1级url: " + realUrl);
                                    int icount = CommUtils.existIndexIgnoreCase(realUrl, "http://");
                                    if (icount < 0) {
                                        socket.close();
                                        inputStream.close();
                                        outputStream.close();
                                        LogUtils.DebugLog("hls 失败重新连接");
                                        return -1;
                                    }
                                    playData.m_shoutcastUrl = realUrl;

                                    socket.close();
                                    inputStream.close();
                                    outputStream.close();
                                    return PlayEngineManager.LIVE_TYPE_PLS_RECONNECT;
                                }

                            }
                        }
                    }
                    // Spaces are removed as in the playlist branch, so type values with parameters
                    // still match the substring tests.
                    String audioTypeTrim = audioType.replaceAll(" ", "");

                    LogUtils.DebugLog("PlaybackEngine audioTypeTrim" + audioTypeTrim);
                    // MP3 and ICY streams are matched by Content-Type, or by 'icy' appearing
                    // anywhere in the header, which also catches ICY servers that send other
                    // types.
                    if (CommUtils.existIgnoreCase(audioTypeTrim, "audio/mpeg") || CommUtils.existIgnoreCase(audioTypeTrim, "audio/mp3")
                            || CommUtils.existIgnoreCase(response.toString(), "icy")) {
                        int mtaint;
                        String metaintTrim = metaintLength.replaceAll(" ", "");
                        if (getMetaintLen == 1) {
                            mtaint = CommUtils.convert2int(metaintTrim);
                        } else {
                            // Without icy-metaint, the stream is read in blocks of 16000 * 3 =
                            // 48000 bytes and no metadata is skipped.
                            mtaint = 16000 * 3;
                        }
                        // The mode is set and the thread notified before the first block, so the
                        // thread knows the data type before any block arrives.
                        playbackEngine.m_audioMode = PlayEngineManager.LIVE_TYPE_SHOUT;
                        thread.notifyHaveDataType(playbackEngine.m_audioMode);

                        // BUFFERING is sent once, before the loop starts.
                        playbackEngine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_BUFFERING);// 缓冲完毕
                        playbackEngine.heartPara.container = "shoutcast";
                        playbackEngine.heartPara.audio_Content = "mp3";

                        // Endless read loop: each pass stores one metaint block of audio and skips
                        // the metadata after it. It ends only on a stop, an engine error or an
                        // exception from the reads. After a stop the flow reaches the WMA loop,
                        // whose first stop check closes the socket and returns 0.
                        while (true) {
                            // Check if task has been paused by main thread
                            if (thread.isStop()) {
                                break;
                            }

                            // 是否停止播放 音频解码错误、网络错误 true 结束播放
                            if (playbackEngine.GetErrorPara() == 1) {
                                // A GetErrorPara result of 1 means the engine reported a decoding
                                // or network error, and the run ends with the distinct code -5.
                                socket.close();
                                inputStream.close();
                                outputStream.close();
                                return -5;
                            }

                            // The capacity counter grows before the block is read, so it also
                            // counts a block that then fails to arrive.
                            playbackEngine.m_capacity += mtaint;
                            playbackEngine.sendCapacityToUI(playbackEngine.m_capacity);

                            // readFully blocks until all mtaint bytes are in; with icy-metaint
                            // 16000, one block is 16000 bytes of audio.
                            byte[] frame = new byte[mtaint];
                            inputStream.readFully(frame);
                            // PLAY_STATE_BUFFERING 线程已经停止
                            if (thread.isStop()) {
                                // A stop during the blocking read drops the block instead of
                                // queueing it.
                                break;
                            }

                            LogUtils.DebugLog("PlayEngineManager Buffering mtaint " + mtaint);
                            SolteTro_ItemPayload hd = new SolteTro_ItemPayload();
                            hd.data = frame;
                            hd.rangeSize = mtaint;
                            hd.codeformat = playbackEngine.m_audioMode;
                            // MP3 blocks go to downloadCacheMgr rather than addItemPayload, tagged
                            // with their block size and with LIVE_TYPE_SHOUT as codeformat.
                            thread.downloadCacheMgr.addBuffer(hd);
                            // Each block that arrives resets the engine's reconnect counter.
                            playbackEngine.reconnectCount = 0;

                            // Recording receives the same audio bytes, without the metadata.
                            if (thread.recordThread != null && thread.recordThread.isRecord()) {
                                thread.recordThread.writeFile(frame);// 保存文件
                            }

                            // With metadata on, one length byte follows each block. GetMetaLen
                            // turns it into the metadata size, and that many bytes are read and
                            // dropped so the next read starts at audio again.
                            if (getMetaintLen == 1) {
                                byte[] metaLen = new byte[1];
                                b_read = inputStream.read(metaLen);
                                int metalen = playbackEngine.GetMetaLen(metaLen);
                                byte[] metaData = new byte[metalen];
                                inputStream.readFully(metaData);
                            }
                        }
                    }

                    // FLV streams: the body is scanned for the 'FLV' signature, then tags are read
                    // one by one and the bodies of audio tags are queued. After a stop, the flow
                    // falls through to the WMA loop, whose first stop check closes the socket and
                    // returns 0.
                    if (CommUtils.existIgnoreCase(audioTypeTrim, "flv")) {
                        int flvRecvEnd = 0;
                        // AACTimeLastStamp of 0 marks that no audio tag timestamp has been seen
                        // yet.
                        playbackEngine.AACTimeLastStamp = 0;
                        // A small state machine looks for the signature: 'F' sets state 1, 'L' in
                        // state 1 sets state 2, and 'V' in state 2 ends the scan.
                        while (true) {
                            if (thread.isStop()) {
                                break;
                            }

                            b_read = inputStream.read(buffer);
                            if (b_read < 0) {
                                socket.close();
                                inputStream.close();
                                outputStream.close();
                                return -1;
                            }

                            vc_reader = new String(buffer);
                            if (vc_reader.equals("V") && flvRecvEnd == 2) {
                                break;
                            }
                            if (vc_reader.equals("L") && flvRecvEnd == 1) {
                                flvRecvEnd = 2;
                            }
                            if (vc_reader.equals("F")) {
                                flvRecvEnd = 1;
                            }
                        }

                        // The first read takes the FLV version byte and the second the flags byte.
                        // 0x04 means audio only and 0x05 audio plus video, which decides whether
                        // video tags are skipped below.
                        int b_readLeft = inputStream.read();
                        b_readLeft = inputStream.read();
                        int hasvideo = 0;
                        if (b_readLeft == 0x04)
                            hasvideo = 0;
                        if (b_readLeft == 0x05)
                            hasvideo = 1;

                        // Nine bytes: the 4-byte header size, the 4-byte PreviousTagSize0 and the
                        // type byte of the first tag.
                        byte[] header = new byte[9];
                        inputStream.readFully(header);

                        int metaLen = 0;

                        // The first tag's three size bytes are read as two-digit hex text and
                        // joined, so 00 01 2C gives '00012c' = 300.
                        b_readLeft = inputStream.read();
                        String hexb0 = Integer.toHexString(b_readLeft);

                        while (hexb0.length() < 2) {
                            // 不够2位
                            hexb0 = "0" + hexb0;
                        }
                        b_readLeft = inputStream.read();
                        String hexb1 = Integer.toHexString(b_readLeft);

                        while (hexb1.length() < 2) {
                            // 不够2位
                            hexb1 = "0" + hexb1;
                        }
                        b_readLeft = inputStream.read();
                        String hexb2 = Integer.toHexString(b_readLeft);

                        while (hexb2.length() < 2) {
                            // 不够2位
                            hexb2 = "0" + hexb2;
                        }

                        String hexb = hexb0 + hexb1 + hexb2;
                        metaLen = Integer.valueOf(hexb, 16);
                        if (11 - 4 + metaLen + 4 <= 0) {
                            socket.close();
                            inputStream.close();
                            outputStream.close();
                            return -1;
                        }
                        
                        // The first tag's 4 timestamp bytes are read and then zeroed; the array is
                        // kept so that a zero timestamp can be written into the saved AAC sequence
                        // header.
                        byte[] timeStampHeader = new byte[4];
                        inputStream.readFully(timeStampHeader);

                        timeStampHeader[0] = 0;
                        timeStampHeader[1] = 0;
                        timeStampHeader[2] = 0;
                        timeStampHeader[3] = 0;

                        // 11 - 4 + metaLen covers the rest of the first tag: 3 stream-id bytes,
                        // metaLen data bytes and the 4-byte previous-tag size, 307 bytes for
                        // metaLen 300. The first tag's content is discarded.
                        byte[] headermetaData = new byte[11 - 4 + metaLen];
                        inputStream.readFully(headermetaData);

                        // Collects the first audio tag, header included, as it is rebuilt for
                        // flvRealFile; 1000 bytes is its capacity.
                        byte[] firstAAcFrame = new byte[1 * 1000];
                        int firstAAcLen = 0;
                        int firstByte = 0;
                        // BUFFERING is sent once, before tags are read.
                        playbackEngine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_BUFFERING);
                        // Tag loop: reads a tag type byte and handles script (0x12), video (0x09,
                        // only when the flags announced video) and audio (0x08). Any other byte is
                        // skipped, so the loop moves forward one byte at a time until it meets a
                        // known type.
                        while (true) {
                            if (thread.isStop()) {
                                break;
                            }
                            b_readLeft = inputStream.read();
                            // A script tag is skipped whole: after its 3 size bytes, 11 - 4 +
                            // metaLen + 4 = metaLen + 11 bytes remain (4 timestamp, 3 stream id,
                            // the data and 4 previous-size bytes).
                            if (b_readLeft == 0x12) {
                                b_readLeft = inputStream.read();
                                hexb0 = Integer.toHexString(b_readLeft);
                                while (hexb0.length() < 2) {
                                    // 不够2位
                                    hexb0 = "0" + hexb0;
                                }
                                b_readLeft = inputStream.read();
                                hexb1 = Integer.toHexString(b_readLeft);
                                while (hexb1.length() < 2) {
                                    // 不够2位
                                    hexb1 = "0" + hexb1;
                                }
                                b_readLeft = inputStream.read();
                                hexb2 = Integer.toHexString(b_readLeft);
                                while (hexb2.length() < 2) {
                                    // 不够2位
                                    hexb2 = "0" + hexb2;
                                }
                                hexb = hexb0 + hexb1 + hexb2;
                                metaLen = Integer.valueOf(hexb, 16);
                                if (11 - 4 + metaLen + 4 <= 0) {
                                    socket.close();
                                    inputStream.close();
                                    outputStream.close();
                                    return -1;
                                }
                                header = new byte[11 - 4 + metaLen + 4];
                                inputStream.readFully(header);
                                continue;
                            }

                            // Video tags are skipped the same way as script tags.
                            if (hasvideo == 1 && b_readLeft == 0x09) {
                                /**
                                 * video
                                 */
                                metaLen = 0;
                                b_readLeft = inputStream.read();
                                hexb0 = Integer.toHexString(b_readLeft);
                                while (hexb0.length() < 2) {
                                    // 不够2位
                                    hexb0 = "0" + hexb0;
                                }
                                b_readLeft = inputStream.read();
                                hexb1 = Integer.toHexString(b_readLeft);
                                while (hexb1.length() < 2) {
                                    // 不够2位
                                    hexb1 = "0" + hexb1;
                                }
                                b_readLeft = inputStream.read();
                                hexb2 = Integer.toHexString(b_readLeft);
                                while (hexb2.length() < 2) {
                                    // 不够2位
                                    hexb2 = "0" + hexb2;
                                }

                                hexb = hexb0 + hexb1 + hexb2;
                                metaLen = Integer.valueOf(hexb, 16);
                                if (11 - 4 + metaLen + 4 <= 0) {
                                    socket.close();
                                    inputStream.close();
                                    outputStream.close();
                                    return -1;
                                }
                                header = new byte[11 - 4 + metaLen + 4];
                                inputStream.readFully(header);
                            }
                            // Audio tag: the size, timestamp and stream id are read field by
                            // field, and on the first audio tag of a session each header byte is
                            // also copied into firstAAcFrame.
                            if (b_readLeft == 0x08) {
                                /**
                                 * audio
                                 */
                                if (thread.m_getInitPara == 0) {
                                    // firstAAcLen grows by one for each byte copied: type, three
                                    // size bytes, then four zeroed timestamp bytes and three
                                    // stream-id bytes, 11 bytes before the data.
                                    firstAAcFrame[firstAAcLen] = (byte) b_readLeft;
                                    firstAAcLen++;
                                }
                                metaLen = 0;
                                b_readLeft = inputStream.read();
                                hexb0 = Integer.toHexString(b_readLeft);
                                while (hexb0.length() < 2) {
                                    // 不够2位
                                    hexb0 = "0" + hexb0;
                                }
                                if (thread.m_getInitPara == 0) {
                                    firstAAcFrame[firstAAcLen] = (byte) b_readLeft;
                                    firstAAcLen++;
                                }
                                b_readLeft = inputStream.read();
                                hexb1 = Integer.toHexString(b_readLeft);
                                while (hexb1.length() < 2) {
                                    // 不够2位
                                    hexb1 = "0" + hexb1;
                                }
                                if (thread.m_getInitPara == 0) {
                                    firstAAcFrame[firstAAcLen] = (byte) b_readLeft;
                                    firstAAcLen++;
                                }
                                b_readLeft = inputStream.read();
                                hexb2 = Integer.toHexString(b_readLeft);
                                while (hexb2.length() < 2) {
                                    // 不够2位
                                    hexb2 = "0" + hexb2;
                                }
                                if (thread.m_getInitPara == 0) {
                                    firstAAcFrame[firstAAcLen] = (byte) b_readLeft;
                                    firstAAcLen++;
                                }
                                hexb = hexb0 + hexb1 + hexb2;
                                // Tag data size in bytes, taken from the three size bytes.
                                metaLen = Integer.valueOf(hexb, 16);

                                String hexb3 = "";
                                // Next come three timestamp bytes and the extended byte, which is
                                // the most significant byte of the 32-bit FLV timestamp.
                                b_readLeft = inputStream.read();
                                hexb0 = Integer.toHexString(b_readLeft);
                                while (hexb0.length() < 2) {
                                    // 不够2位
                                    hexb0 = "0" + hexb0;
                                }
                                b_readLeft = inputStream.read();
                                hexb1 = Integer.toHexString(b_readLeft);
                                while (hexb1.length() < 2) {
                                    // 不够2位
                                    hexb1 = "0" + hexb1;
                                }
                                b_readLeft = inputStream.read();
                                hexb2 = Integer.toHexString(b_readLeft);
                                while (hexb2.length() < 2) {
                                    // 不够2位
                                    hexb2 = "0" + hexb2;
                                }

                                b_readLeft = inputStream.read();
                                hexb3 = Integer.toHexString(b_readLeft);
                                while (hexb3.length() < 2) {
                                    // 不够2位
                                    hexb3 = "0" + hexb3;
                                }

                                // The extended byte goes first, so bytes 00 01 F4 with extension
                                // 00 give '000001f4' = 500 ms.
                                hexb = hexb3 + hexb0 + hexb1 + hexb2;

                                playbackEngine.AACTimeStamp = Long.valueOf(hexb, 16);
                                // The first timestamp only becomes the reference. Each later tag
                                // sets timeStamp to the gap from the previous one, so 1000 then
                                // 1023 gives 23 ms. While the reference is still 0, as after a
                                // first tag at time 0, the next tag becomes the reference instead.
                                if (playbackEngine.AACTimeLastStamp == 0) {
                                    playbackEngine.AACTimeLastStamp = playbackEngine.AACTimeStamp;
                                    playbackEngine.AACTimeStamp = 0;
                                } else {
                                    playbackEngine.timeStamp = (int) (playbackEngine.AACTimeStamp - playbackEngine.AACTimeLastStamp);
                                    playbackEngine.AACTimeLastStamp = playbackEngine.AACTimeStamp;
                                }

                                // The 3 stream-id bytes. On the first tag, a zero timestamp and
                                // these bytes are stored in firstAAcFrame, so the saved tag starts
                                // at time 0.
                                header = new byte[3];
                                inputStream.readFully(header);
                                if (thread.m_getInitPara == 0) {
                                    timeStampHeader[0] = 0;
                                    timeStampHeader[1] = 0;
                                    timeStampHeader[2] = 0;
                                    timeStampHeader[3] = 0;
                                    System.arraycopy(timeStampHeader, 0, firstAAcFrame, firstAAcLen, timeStampHeader.length);
                                    firstAAcLen += timeStampHeader.length;

                                    System.arraycopy(header, 0, firstAAcFrame, firstAAcLen, header.length);
                                    firstAAcLen += header.length;
                                }
                                if (metaLen != 0) {
                                    /*
                                     * 1Byte 音频：声道格式 0：mono ， 1 为 stereo 采样率0： 5.5kHz 1： 11kHz 2： 22kHz 3： 44kHz
                                     * 音频类型：0：unsign as8， 1：signed as16 音频编码 0： uncompressed 1:ADPCM 2:mp3 10:aac
                                     */
                                    b_readLeft = inputStream.read();
                                    // The first data byte holds the FLV sound flags: the top four
                                    // bits are the format (2 MP3, 10 AAC), then two rate bits, one
                                    // sample-size bit and one channel bit. It is kept in firstByte
                                    // for the recorder.
                                    firstByte = b_readLeft;
                                    if (thread.m_getInitPara == 0) {
                                        firstAAcFrame[firstAAcLen] = (byte) b_readLeft;
                                        firstAAcLen++;
                                    }

                                    // 停止播放
                                    if (thread.isStop()) {
                                        break;
                                    }

                                    if (thread.m_getInitPara == 0) {
                                        // First audio tag of the session: the format is fixed for
                                        // the session and m_getInitPara is set, so this setup runs
                                        // once.
                                        thread.m_getInitPara = 1;
                                        String para = Integer.toBinaryString(b_readLeft);
                                        while (para.length() < 8) {
                                            // 不够8位
                                            para = "0" + para;
                                        }
                                        String flvtype = para.substring(0, 4);
                                        // Only MP3 ('0010') and AAC ('1010') are played; any other
                                        // format returns MSG_ARG2_PLAY_STATE_UNSUPPORT.
                                        if (!flvtype.equals("0010") && !flvtype.equals("1010")) {
                                            socket.close();
                                            inputStream.close();
                                            outputStream.close();
                                            return PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT;// 音频为其它格式
                                        }
                                        playbackEngine.heartPara.container = "flv";
                                        // heartPara records the container and codec; the container
                                        // becomes 'flv' for both formats.
                                        if (flvtype.equals("0010")) {
                                            playbackEngine.heartPara.audio_Content = "mp3";
                                            playbackEngine.m_audioMode = PlayEngineManager.LIVE_TYPE_MP3;
                                        }
                                        if (flvtype.equals("1010")) {
                                            playbackEngine.heartPara.audio_Content = "aac";
                                            playbackEngine.m_audioMode = PlayEngineManager.LIVE_TYPE_AAC;
                                        }
                                        // The thread learns the data type before any frame is
                                        // queued.
                                        thread.notifyHaveDataType(playbackEngine.m_audioMode);
                                        if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_AAC) {
                                            // 第一个字节
                                            int firstbyte = 0;
                                            // For AAC, the next byte is the AACPacketType; 0 marks
                                            // a sequence header, whose two following bytes are the
                                            // AudioSpecificConfig.
                                            b_readLeft = inputStream.read(); // AAC aac 数据流中头文件，为了节省网路数据，容器中头文件和数据文件分开发送，在头文件中除去ADTS头文件部分

                                            firstbyte = b_readLeft;
                                            firstAAcFrame[firstAAcLen] = (byte) b_readLeft;
                                            firstAAcLen++;

                                            b_readLeft = inputStream.read();
                                            String aacSeq1 = Integer.toBinaryString(b_readLeft);
                                            while (aacSeq1.length() < 8) {
                                                // 不够8位
                                                aacSeq1 = "0" + aacSeq1;
                                            }

                                            firstAAcFrame[firstAAcLen] = (byte) b_readLeft;
                                            firstAAcLen++;

                                            b_readLeft = inputStream.read();
                                            String aacSeq2 = Integer.toBinaryString(b_readLeft);
                                            while (aacSeq2.length() < 8) {
                                                // 不够8位
                                                aacSeq2 = "0" + aacSeq2;
                                            }
                                            firstAAcFrame[firstAAcLen] = (byte) b_readLeft;
                                            firstAAcLen++;

                                            String aacSeq = aacSeq1 + aacSeq2;
                                            if (firstbyte == 0) {
                                                // In the config bits, bits 0-4 are the object type,
                                                // 5-8 the frequency index and 9-12 the channel
                                                // configuration. Bytes 0x12 0x10 give
                                                // '0001001000010000', so the index is '0100' = 4 and
                                                // the channels are '0010' = 2.
                                                String sample_index = aacSeq.substring(5, 9);
                                                int intsample_index = Integer.valueOf(sample_index, 2);
                                                String aacchannel = aacSeq.substring(9, 13);
                                                playbackEngine.nChannels = Integer.valueOf(aacchannel, 2);
                                                playbackEngine.aacSample_Index = intsample_index;
                                            } else {
                                                // When the first audio tag is not a sequence header,
                                                // fixed defaults of one channel and frequency index
                                                // 7 are used.
                                                playbackEngine.nChannels = 1;
                                                playbackEngine.aacSample_Index = 0x7;
                                            }

                                            LogUtils.x(" playbackEngine.nChannels " + playbackEngine.nChannels
                                                    + " playbackEngine.aacSample_Index " + playbackEngine.aacSample_Index);
                                            playbackEngine.nChannels_decoder = playbackEngine.nChannels;// 初始化
                                            // The rest of the tag data after the four bytes
                                            // already read (flags, packet type and two config
                                            // bytes) is read and copied.
                                            if (metaLen - 4 > 0) {
                                                byte[] aactmp = new byte[metaLen - 4];
                                                inputStream.readFully(aactmp);

                                                System.arraycopy(aactmp, 0, firstAAcFrame, firstAAcLen, aactmp.length);
                                                firstAAcLen += aactmp.length;
                                            }
                                            // The first tag's previous-tag size is copied as well,
                                            // which completes the saved tag.
                                            header = new byte[4];
                                            inputStream.readFully(header);
                                            System.arraycopy(header, 0, firstAAcFrame, firstAAcLen, header.length);
                                            firstAAcLen += header.length;

                                            // flvRealFile holds the complete first tag, 19 bytes
                                            // for a 4-byte config. That tag carries no audio and
                                            // is not queued.
                                            playbackEngine.flvRealFile = new byte[firstAAcLen];
                                            System.arraycopy(firstAAcFrame, 0 , playbackEngine.flvRealFile, 0, firstAAcLen);
                                            // Returns to the tag loop, past the frame read below,
                                            // because this tag's data has already been consumed.
                                            continue;
                                        }

                                        /*
                                         * 第二个字节
                                         * 音频采样率0：5.5kHz 1：11kHz 10：22kHz 11：44kHz
                                         */
                                        String sampleRate = para.substring(4, 6);
                                        // For MP3, bits 4-5 give the rate. CommUtils.convert2int
                                        // turns the two-character bit text into a number, and the
                                        // cases are written as those digits: 0, 1, 10 and 11.
                                        int intsamplerate = CommUtils.convert2int(sampleRate);
                                        switch (intsamplerate) {
                                            case 0:
                                                playbackEngine.nSamplesPerSec = 5500;
                                                break;
                                            case 1:
                                                playbackEngine.nSamplesPerSec = 11025;
                                                break;
                                            case 10:
                                                playbackEngine.nSamplesPerSec = 22050;
                                                break;
                                            case 11:
                                                playbackEngine.nSamplesPerSec = 44100;
                                                break;
                                            default:
                                                break;
                                        }

                                        /*
                                         * 第三个字节 audio_type
                                         */
                                        String bit = para.substring(6, 7);
                                        // Bit 6: 0 means 8-bit samples and 1 means 16-bit samples.
                                        int intbit = CommUtils.convert2int(bit);
                                        if (intbit == 0) {
                                            playbackEngine.wBitsPerSample = 8;
                                        } else {
                                            playbackEngine.wBitsPerSample = 16;
                                        }

                                        /*
                                         * 第四字节 dw_audio channel
                                         */
                                        String channel = para.substring(7, 8);
                                        // Bit 7: 0 means mono and 1 means stereo.
                                        int intchannel = CommUtils.convert2int(channel);
                                        if (intchannel == 0) {
                                            playbackEngine.nChannels = 1;// 0 mono
                                        } else {
                                            playbackEngine.nChannels = 2;// 1 stereo
                                        }

                                    }
                                    // metaLen includes the flags byte already read, so metaLen - 1
                                    // bytes of frame data remain; a tag holding only the flags
                                    // byte ends the run with -1.
                                    if (metaLen - 1 <= 0) {
                                        socket.close();
                                        inputStream.close();
                                        outputStream.close();
                                        return -1;
                                    }

                                    // Tags over 50000 bytes end the run with -1, which bounds the
                                    // size of the frame array.
                                    if (metaLen > 50000) {
                                        socket.close();
                                        inputStream.close();
                                        outputStream.close();
                                        return -1;
                                    }

                                    if (thread.isStop()) {
                                        break;
                                    }

                                    // The frame excludes the flags byte but, for AAC, starts with
                                    // the packet type byte.
                                    byte[] frame = new byte[metaLen - 1];
                                    inputStream.readFully(frame);
                                    SolteTro_ItemPayload itemPay = new SolteTro_ItemPayload();
                                    itemPay.data = frame;
                                    itemPay.errorcode = 0;

                                    // Counts the whole tag data, flags byte included.
                                    playbackEngine.m_capacity += metaLen;
                                    playbackEngine.sendCapacityToUI(playbackEngine.m_capacity);

                                    // Frames of 16 bytes or less are read but neither queued nor
                                    // recorded.
                                    if (itemPay.getLen() > 16) {

                                        if (thread.recordThread != null && thread.recordThread.isRecord()) {
                                            if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_MP3) {
                                                // For MP3 every frame is given 26 ms, which
                                                // overwrites the engine's timeStamp so the recorder
                                                // receives that value too.
                                                playbackEngine.timeStamp = 26;
                                            }
                                            thread.recordThread.writeFile(frame, metaLen, firstByte, playbackEngine.timeStamp);// 保存文件
                                        }

                                        if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_MP3) {
                                            // 每帧td
                                            itemPay.timeStamp = 26L;
                                        }
                                        // AAC frames get the timestamp gap computed above; a
                                        // negative gap leaves itemPay.timeStamp at its default.
                                        if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_AAC && playbackEngine.timeStamp >= 0) {
                                            itemPay.timeStamp = playbackEngine.timeStamp;
                                        }
                                        thread.addItemPayload(itemPay);
                                    }

                                    itemPay = null;
                                    // 停止播放
                                    if (thread.isStop()) {
                                        break;
                                    }

                                    // Each audio tag ends with its 4-byte previous-tag size, which
                                    // is read and dropped so the next read is a tag type.
                                    header = new byte[4];
                                    inputStream.readFully(header);
                                }
                            }
                        }// while
                    }

                    // Formats not played here end with MSG_ARG2_PLAY_STATE_UNSUPPORT: an HTML page
                    // that was not used as a list, a stream typed video/x-ms-asf, or a PLS file
                    // whose entries ran out.
                    if (CommUtils.existIgnoreCase(audioTypeTrim, "text/html")) {
                        socket.close();
                        inputStream.close();
                        outputStream.close();
                        return PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT;
                    }
                    // 非mp3 wma 其它流
                    if (CommUtils.existIgnoreCase(audioTypeTrim, "video/x-ms-asf")) {
                        socket.close();
                        inputStream.close();
                        outputStream.close();
                        return PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT;
                    }

                    if (CommUtils.existIgnoreCase(audioTypeTrim, "audio/x-scpls")) {
                        socket.close();
                        inputStream.close();
                        outputStream.close();
                        return PlaybackEngine.MSG_ARG2_PLAY_STATE_UNSUPPORT;
                    }
                    // wma
                    int j = 0;
                    // Everything else is read as ASF. Bytes are collected into header until a '$'
                    // followed by 'D', which this code takes as the end of the header.
                    byte[] header = new byte[20000];
                    int recvEnd = 0;
                    // Header loop: one byte per pass, with the same stop and end-of-stream exits
                    // as above.
                    while (true) {
                        // Check if task has been paused by main thread
                        if (thread.isStop()) {
                            socket.close();
                            inputStream.close();
                            outputStream.close();
                            return 0;
                        }

                        b_read = inputStream.read(buffer);
                        if (b_read < 0) {
                            socket.close();
                            inputStream.close();
                            outputStream.close();
                            return -1;
                        }

                        if (buffer.length > 0) {

                            // Each byte is stored before the test, so header keeps every byte up
                            // to and including the 'D'.
                            header[j] = buffer[0];
                            vc_reader = new String(buffer);
                            if (recvEnd == 1 && vc_reader.equals("D")) {
                                playbackEngine.wmaHeader = header;
                                // wmaHeaderLen is j, the number of bytes before the 'D'. The
                                // engine holds a reference to this array, not a copy.
                                playbackEngine.wmaHeaderLen = j;
                                // HttpGetPacketLen parses the stored header, and a negative result
                                // ends the run with -1. Otherwise the code goes on to use
                                // playbackEngine.packetLen, as logged just below.
                                int len = playbackEngine.HttpGetPacketLen(playbackEngine.wmaHeader, playbackEngine.wmaHeaderLen);
                                if (len < 0) {
                                    socket.close();
                                    inputStream.close();
                                    outputStream.close();
                                    return -1;
                                }
                                LogUtils.DebugLog("PlayEngineManager playbackEngine.packetLen " + playbackEngine.packetLen);
                                j = 0;
                                recvEnd = 0;
                                // Each packet is preceded by the three bytes 0x82 0x00 0x00, which
                                // are matched separately below, so packetLen - 3 bytes remain per
                                // packet. A packetLen of 3 or less ends the run with -1.
                                if (playbackEngine.packetLen - 3 <= 0) {
                                    socket.close();
                                    inputStream.close();
                                    outputStream.close();
                                    return -1;
                                }
                                // One packet buffer is reused for every packet.
                                byte[] packet = new byte[playbackEngine.packetLen - 3];

                                playbackEngine.DemandSendMsgToUI(PlaybackEngine.MSG_WHAT_PLAY_DEMAND, PlaybackEngine.MSG_ARG1_PLAY_STATE, PlaybackEngine.MSG_ARG2_PLAY_STATE_BUFFERING);
                                playbackEngine.heartPara.container = "asf";
                                playbackEngine.heartPara.audio_Content = "wma";
                                waveFormatEx wfEx = new waveFormatEx();
                                // Packet loop: finds the three-byte marker, reads one packet,
                                // takes out its payload and queues it, until a stop or the end of
                                // the stream.
                                while (true) {
                                    // Check if task has been paused by main thread
                                    if (thread.isStop()) {
                                        break;
                                    }
                                    b_read = inputStream.read();
                                    if (b_read < 0) {
                                        socket.close();
                                        inputStream.close();
                                        outputStream.close();
                                        return -1;
                                    }
                                    // A mismatch on any marker byte restarts the search with the
                                    // next byte, so the byte that failed is never itself tested as
                                    // 0x82.
                                    if (b_read != 0x82) {
                                        continue;
                                    }

                                    b_read = inputStream.read();
                                    if (b_read < 0) {
                                        socket.close();
                                        inputStream.close();
                                        outputStream.close();
                                        return -1;
                                    }
                                    if (b_read != 0x00) {
                                        continue;
                                    }
                                    b_read = inputStream.read();
                                    if (b_read < 0) {
                                        socket.close();
                                        inputStream.close();
                                        outputStream.close();
                                        return -1;
                                    }
                                    if (b_read != 0x00) {
                                        continue;
                                    }
                                    // Capacity grows by the full packetLen, marker included.
                                    playbackEngine.m_capacity += playbackEngine.packetLen;
                                    playbackEngine.sendCapacityToUI(playbackEngine.m_capacity);
                                    inputStream.readFully(packet);

                                    // AnalysePayloadJNI takes the audio payload out of the packet;
                                    // playbackEngine.payloadLen is read after the call, and
                                    // packets for which it is 0 are skipped.
                                    byte[] payloadBuf = playbackEngine.AnalysePayloadJNI(packet, playbackEngine.packetLen, 1);
                                    if (playbackEngine.payloadLen == 0) {
                                        continue;
                                    }

                                    // 解析header
                                    if (thread.m_getInitPara == 0) {
                                        // On the first payload, AnalyseFromHeaderJNI reads the
                                        // stored ASF header together with the payload length. The
                                        // engine fields it leaves behind are then copied into
                                        // wfEx, which every queued item shares.
                                        len = playbackEngine.AnalyseFromHeaderJNI(playbackEngine.wmaHeader, playbackEngine.wmaHeaderLen,
                                                playbackEngine.payloadLen);

                                        if (len < 0) {
                                            socket.close();
                                            inputStream.close();
                                            outputStream.close();
                                            return -1;
                                        }
                                        // The packet length is also kept as m_recordPacketLen.
                                        playbackEngine.m_recordPacketLen = playbackEngine.packetLen;
                                        wfEx.cbSize = playbackEngine.cbSize;
                                        wfEx.encoudOptPara = playbackEngine.encoudOptPara;
                                        wfEx.nAvgBytesPerSec = playbackEngine.nAvgBytesPerSec;
                                        wfEx.nBlockAlign = playbackEngine.nBlockAlign;
                                        wfEx.nChannels = playbackEngine.nChannels;
                                        wfEx.nSamplesPerSec = playbackEngine.nSamplesPerSec;
                                        wfEx.wBitsPerSample = playbackEngine.wBitsPerSample;
                                        wfEx.wFormatTag = playbackEngine.wFormatTag;

                                        // The thread is told the WMA format tag as its data type.
                                        thread.notifyHaveDataType(playbackEngine.wFormatTag);

                                        if (thread.isStop()) {
                                            break;
                                        }

                                        // Set only after the stop check, so a stop at this point
                                        // leaves the header to be analysed again on a later run.
                                        thread.m_getInitPara = 1;
                                    }

                                    SolteTro_ItemPayload itemPay = new SolteTro_ItemPayload();
                                    itemPay.data = payloadBuf;
                                    itemPay.errorcode = 0;// 0x82 0x00 0x00
                                    itemPay.wf = wfEx;

                                    // Recording stores the marker bytes and then the raw packet,
                                    // so the file keeps the packet framing.
                                    if (thread.recordThread != null && thread.recordThread.isRecord()) {
                                        thread.recordThread.writeFile(0x82);// 保存文件
                                        thread.recordThread.writeFile(0x00);
                                        thread.recordThread.writeFile(0x00);
                                        thread.recordThread.writeFile(packet);
                                    }

                                    // 停止播放
                                    if (thread.isStop()) {
                                        break;
                                    }

                                    // WMA items take the engine's current timeStamp; this loop
                                    // never changes it.
                                    itemPay.timeStamp = playbackEngine.timeStamp;
                                    thread.addItemPayload(itemPay);

                                    itemPay = null;
                                }
                                // After a stop, the socket is closed and both loops are left; the
                                // method then returns 0.
                                socket.close();
                                inputStream.close();
                                outputStream.close();
                                break;
                            } else if (vc_reader.equals("$")) {
                                recvEnd = 1;
                            } else {
                                recvEnd = 0;
                            }
                        } else {
                            socket.close();
                            inputStream.close();
                            outputStream.close();
                            return -1;
                        }
                        j++;
                    }
                    // Leaves the response-header loop once the WMA stream has ended.
                    break;
                }
                // Updated for each header byte that does not end the header, which feeds the
                // blank-line test at the top of this loop.
                if (vc_reader.equals("\n")) {
                    linend = 1;
                } else {
                    linend = 0;
                }
            }

        } catch (Exception e) {

            // Any exception from connecting, reading or parsing ends here: whatever was opened is
            // closed and -1 is returned. An IOException while closing is only printed.
            if (socket != null) {
                try {
                    socket.close();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            LogUtils.DebugLog("PlayEngineManager Exception e " + e);
            return -1;

        }

        LogUtils.DebugLog("PlayEngineManager HttpProtocolThread run end ");
        // Reached when the WMA loops end after a stop.
        return 0;
    }
}
