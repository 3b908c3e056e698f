/*
 * Records a live MP3 stream to disk. The inherited createFile opens an append stream, and the
 * byte-array and single-int writeFile overloads copy data into it. produceFile then closes the
 * stream on a new thread and renames the file with a date suffix and an .mp3 extension. The frame
 * and length overloads are empty, so data passed through them is not recorded.
 */
package cn.soltetro.utils;

import java.io.File;
import java.io.IOException;

public class DataMp3Record extends DataRecordBaseThread
{
    public DataMp3Record(PlaybackEngine playbackEngine, PlayEngineData data)
    {
        super(playbackEngine, data);
    }

    public boolean isRecord()
    {
        return isrecord;
    }
    
    public void writeFile(byte[] data)
    {
        if (fosRecord != null)
        {
            try
            {
                LogUtils.DebugLog("playEngineManager writeFile");
                fosRecord.write(data);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void produce()
    {
        // isrecord is cleared before the null check, so isRecord reports false even when no stream
        // was open. A second call finds fosRecord null and returns without doing anything.
        isrecord = false;
        try
        {
            if (fosRecord == null)
            {
                return;
            }
            fosRecord.close();
            fosRecord = null;
            // The path that the base createFile stores already has its spaces removed, so this
            // yields the same path and renames the file that was opened there.
            playbackEngine.myRecordFilePath = playbackEngine.myRecordFilePath.replaceAll(" ", "");
            File recordFile = new File(playbackEngine.myRecordFilePath);
            // For example, the path /rec/ChannelA becomes /rec/ChannelA_ followed by getNowDate()
            // and .mp3.
            String recordFileName = playbackEngine.myRecordFilePath + "_" + playbackEngine.getNowDate() + ".mp3";
            File recordPost = new File(recordFileName);
            recordFile.renameTo(recordPost);
        } catch (Exception e)
        {
            LogUtils.PST(e);
        }
    }

    @Override
    public void writeFile(int data)
    {
        if (fosRecord != null)
        {
            try
            {
                fosRecord.write(data);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void writeFile(byte[] frame, int metaLen, int firstByte, int timeStamp)
    {
    }

    @Override
    public void writeFile(byte[] data, int len)
    {
    }
    
    @Override
    public void produceFile()
    {
        // Runs produce on its own thread so closing and renaming do not block the caller, but the
        // caller gets no signal when it finishes.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                produce();
            }
        };
        thread.start();
    }

}
