/*
 * Plays a recorded FLV audio file from playbackEngine.m_record_FileFullPath by walking its tags on
 * this thread and handing frames to addItemPayload. The first audio tag decides the format, MP3 or
 * AAC, and sets sample rate, sample size and channels on the shared playbackEngine; for AAC that
 * tag is the decoder configuration and is not delivered. Frames before limit_time seconds are read
 * and dropped, and later ones are queued with a timestamp. End of file or an unsupported format
 * ends with RecordLastFrame, while a missing file or a read error goes to RecordError.
 */
package cn.soltetro.utils;

import cn.soltetro.bean.SolteTro_ItemPayload;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FlvRecordThread extends DataSupportRecordFileThread {

    public FlvRecordThread(PlaybackEngine playbackEngine, PlayEngineData playEngineData){
        super(playbackEngine, playEngineData);
    }

    @Override
    public boolean isStop(){
        return stop;
    }

    @Override
    public void run(){
        runTask();
    }

    /**
     * 0 until the first audio tag has been parsed; runTask resets it at start.
     */
    private int iInitAudioRecordFinish = 0;//判断是否已经初始化过

    /**
     * Used only for MP3: runTask adds 26 per frame and compares the total, divided by 1000,
     * against limit_time.
     */
    private int  m_bufferTime = 0;//用于累计缓存的音频总时间


    private void runTask() {
        LogUtils.DebugLog("PlayEngineManager FlvRecordThread runTask");
        File pListFile = new File(playbackEngine.m_record_FileFullPath);
        // A missing file is reported, and the thread ends without reading.
        if (!pListFile.exists()) {
            RecordError(PlaybackEngine.MSG_ARG2_RECORD_FILE_NOTFOUND);
            return;
        }

        playbackEngine.beginStartTime();

        try {
            m_bufferTime = 0;
            FileInputStream fispara = new FileInputStream(pListFile);
            DataInputStream din = new DataInputStream(fispara);
            // Skips a fixed header of 48 + 128 + 45 = 221 bytes before the first tag.
            din.skip(48 + 128 + 45);//跳过文件头
            playbackEngine.AACTimeLastStamp = 0;
            iInitAudioRecordFinish = 0;

            while (true) {
                if (stop){
                    break;
                }
                int audioFlag = din.read();
                if (audioFlag < 0) {
                    RecordLastFrame();
                    break;
                }
                // In FLV, tag type 8 is audio; any other byte is passed over one at a time until
                // an audio type byte turns up.
                if (audioFlag != 8) {
                    continue;
                }
                // The 3-byte big-endian tag data size, e.g. 00 01 20 gives 0x000120 = 288. A file
                // that ends inside the header is a read failure.
                int b, metaLen = 0;
                b = din.readUnsignedByte();
                String hexb0 = Integer.toHexString(b);
                while (hexb0.length() < 2)
                    hexb0 = "0" + hexb0;

                b = din.readUnsignedByte();
                String hexb1 = Integer.toHexString(b);
                while (hexb1.length() < 2)
                    hexb1 = "0" + hexb1;

                b = din.readUnsignedByte();
                String hexb2 = Integer.toHexString(b);
                while (hexb2.length() < 2)
                    hexb2 = "0" + hexb2;

                String hexb = hexb0 + hexb1 + hexb2;
                metaLen = Integer.valueOf(hexb, 16);

                // Timestamp: three bytes, then an extended byte that FLV makes the most
                // significant, e.g. 00 10 00 then 01 gives 0x01001000.
                b = din.readUnsignedByte();
                hexb0 = Integer.toHexString(b);
                while (hexb0.length() < 2)
                    hexb0 = "0" + hexb0;

                b = din.readUnsignedByte();
                hexb1 = Integer.toHexString(b);
                while (hexb1.length() < 2)
                    hexb1 = "0" + hexb1;

                b = din.readUnsignedByte();
                hexb2 = Integer.toHexString(b);
                while (hexb2.length() < 2)
                    hexb2 = "0" + hexb2;

                b = din.readUnsignedByte();
                String hexb3 = Integer.toHexString(b);
                while (hexb3.length() < 2)
                    hexb3 = "0" + hexb3;

                hexb = hexb3 + hexb0 + hexb1 + hexb2;
                playbackEngine.timeLongStamp = Long.valueOf(hexb, 16);

                // Skips the stream id.
                din.skip(3);

                b = din.read(); // 取第11字节的数据是表示是否为aac格式

                if (iInitAudioRecordFinish == 0) {   //第一帧进行初始化才执行
                    iInitAudioRecordFinish = 1;
                    String para = Integer.toBinaryString(b);//将十进制换为两进制
                    while (para.length() < 8)
                        para = "0" + para;

                    // The upper four bits are the FLV sound format: 0010 is MP3 and 1010 is AAC,
                    // and any other format ends playback.
                    String flvtype = para.substring(0, 4);
                    if (flvtype.equals("0010") || flvtype.equals("1010")) {//只处理mp3和AAC格式
                    } else {
                        RecordLastFrame();
                        break;
                    }
                    if (flvtype.equals("0010")) {
                        playbackEngine.m_audioMode = PlayEngineManager.LIVE_TYPE_MP3;
                    }
                    if (flvtype.equals("1010")) {
                        playbackEngine.m_audioMode = PlayEngineManager.LIVE_TYPE_AAC;
                    }
                    LogUtils.DebugLog("PlayEngineManager FlvRecordThread flvtype " + flvtype);
                    notifyHaveDataType(playbackEngine.m_audioMode);//通知类型 mp3 1000    aac 1001

                    if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_AAC) {
                        // For AAC, firstbyte is the packet type, 0 for the decoder configuration;
                        // the next two bytes hold 5 bits of object type, 4 of sample rate index
                        // and 4 of channels, e.g. 0x12 0x10 gives index 4 and 2 channels.
                        int firstbyte = 0;
                        firstbyte = din.read();
                        b = din.read();//换字节

                        String aacSeq1 = Integer.toBinaryString(b);// 1
                        while (aacSeq1.length() < 8)
                            aacSeq1 = "0" + aacSeq1;

                        b = din.read();//换字节

                        String aacSeq2 = Integer.toBinaryString(b);// 2
                        while (aacSeq2.length() < 8)
                            aacSeq2 = "0" + aacSeq2;
                        String aacSeq = aacSeq1 + aacSeq2;//二个字节拼成 8+8 = 16bit
                        String strarssampleindex, stras1samplechannel;
                        strarssampleindex = aacSeq.substring(5, 9);
                        int intsample_index = Integer.valueOf(strarssampleindex, 2);//取samplindex 4bit

                        stras1samplechannel = aacSeq.substring(9, 13);
                        int intaschannel = Integer.valueOf(stras1samplechannel, 2);
                        playbackEngine.nChannels = intaschannel;
                        //采样率索引，用于查表 aacSample_Index
                        if (firstbyte == 0) {
                            playbackEngine.aacSample_Index = intsample_index;
                        } else {
                            playbackEngine.nChannels = 1;
                            playbackEngine.aacSample_Index = 7;
                        }
                        //把声道给 nChannels_decoder 解码用
                        playbackEngine.nChannels_decoder = playbackEngine.nChannels;
                        // Four bytes of tag data are already read, so skipping 4 and then metaLen
                        // - 4 covers the rest of the data plus the 4-byte previous tag size that
                        // follows it.
                        din.skip(4);//跳过4个字节
                        if (metaLen - 4 > 0)
                            din.skip(metaLen - 4);
                        continue;//跳过这一帧
                    }

                    // For MP3 the rest of the format byte gives rate, sample size and channels.
                    int intsamplerate;
                    String sampleRate = para.substring(4, 6);
                    intsamplerate = CommUtils.convert2int(sampleRate);

                    // The cases list the two rate bits as written: 00, 01, 10 and 11.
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

                    String bit = para.substring(6, 7);
                    int intbit = CommUtils.convert2int(bit);
                    if (intbit == 0) {
                        playbackEngine.wBitsPerSample = 8;
                    } else {
                        playbackEngine.wBitsPerSample = 16;
                    }

                    //声道：0单声道，1立体声
                    String channel = para.substring(7, 8);
                    int intchannel = CommUtils.convert2int(channel);
                    if (intchannel == 0) {
                        playbackEngine.nChannels = 1;
                    } else {
                        playbackEngine.nChannels = 2;
                    }
                }

                // The format byte is already read, so the frame is the remaining metaLen - 1
                // bytes; for AAC this includes the packet type byte.
                byte[] frame = new byte[metaLen - 1];

                int len = din.read(frame);
                if (len < 0) {
                    RecordLastFrame();
                    break;
                }
                // AAC frames whose timestamp is under limit_time seconds are read but not queued.
                if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_AAC && playbackEngine.timeLongStamp / 1000 >= limit_time) {
                    SolteTro_ItemPayload itemPay = new SolteTro_ItemPayload();
                    itemPay.data = frame;
                    itemPay.timeStamp = playbackEngine.timeLongStamp;
                    itemPay.errorcode = 0;
                    itemPay.lastBlock = false;

                    // Fewer bytes left than one more tag of this length marks the last block.
                    if ((din.available()) < metaLen) {
                        itemPay.lastBlock = true;
                    }
                    addItemPayload(itemPay);
                    itemPay = null;
                }
                if (playbackEngine.m_audioMode == PlayEngineManager.LIVE_TYPE_MP3)
                {
                    // E.g. with limit_time 5, delivery starts at the 193rd frame, the first total
                    // of at least 5000 (5018).
                    m_bufferTime += 26;
                    if (m_bufferTime / 1000 >= limit_time) {
                        SolteTro_ItemPayload itemPay = new SolteTro_ItemPayload();
                        itemPay.data = frame;
                        itemPay.timeStamp = 26;
                        itemPay.errorcode = 0;
                        itemPay.lastBlock = false;

                        if ((din.available()) < metaLen) {
                            itemPay.lastBlock = true;
                        }
                        addItemPayload(itemPay);
                        itemPay = null;
                    }
                }
                //音视频公有部分
                din.skip(4);
            }
            fispara.close();
            din.close();

        } catch (IOException e) {
            // Any read failure, including one on opening the file, reports a file error and ends
            // the thread.
            RecordError(PlaybackEngine.MSG_ARG2_RECORD_FILE_ERROR);
            LogUtils.PST(e);
            LogUtils.DebugLog("PlayEngineManager e" + e);
        }

        LogUtils.DebugLog("PlayEngineManager FlvRecordThread End");
    }

}
