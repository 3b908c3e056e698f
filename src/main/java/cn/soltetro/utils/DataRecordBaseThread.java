/*
 * Holds the state shared by stream recorders: the engine, the play data, the open output stream,
 * and the recording flag that subclasses report through isRecord. Subclasses implement the
 * writeFile overloads and produceFile to fill and finish the file.
 */
package cn.soltetro.utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public abstract class DataRecordBaseThread
{
    protected PlaybackEngine playbackEngine;
    protected PlayEngineData playData;
    protected FileOutputStream fosRecord = null;
    protected boolean isrecord = false;
    public DataRecordBaseThread(PlaybackEngine playbackEngine, PlayEngineData data)
    {
        this.playbackEngine = playbackEngine;
        this.playData = data;
        isrecord = false;
    }
    
    public abstract boolean isRecord();
    
    /**
     * Sets the flag, builds the path from the channel's record directory and name, removes the
     * spaces, stores the result on the engine for produce to reuse, and opens the file for append.
     */
    public void createFile()
    {
        isrecord = true;
        playbackEngine.myRecordFilePath = playbackEngine.m_channel_RecordPath + "/" + playbackEngine.m_channel_name;
        playbackEngine.myRecordFilePath = playbackEngine.myRecordFilePath.replaceAll(" ", "");
        LogUtils.DebugLog("playEngineManager record File :" + playbackEngine.myRecordFilePath);
        try
        {
            // If opening fails, fosRecord stays null and the writeFile methods skip writing, but
            // isrecord is already true.
            fosRecord = new FileOutputStream(playbackEngine.myRecordFilePath, true);
        } catch (FileNotFoundException e1)
        {
            LogUtils.PST(e1);
        }
    }
    
    public abstract void writeFile(byte[] data);
    
    public abstract void writeFile(byte[] data, int length);
    
    public abstract void writeFile(int data);
    
    public abstract void writeFile(byte[] frame, int metaLen, int firstByte, int timeStamp);
    
    public abstract void produceFile();

}
