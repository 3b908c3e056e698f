/*
 * Records a live RA stream into a temporary file and then rewrites it as a final .ama file.
 * createFile stamps the start time on the engine, opens the channel's record path for append, and
 * writes key=value lines: sample rate, channels, start time, channel names, ID and the stream
 * header. Each writeFile(byte[], int) call adds an RTL line with the engine's current timestamp
 * and the length, followed by the raw bytes, and adds that timestamp to the engine's running
 * duration. produceFile, on a new thread, closes the stream, writes a duration header into the
 * final file, copies the temporary file after it and deletes the temporary file.
 */
package cn.soltetro.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class DataRARecord extends DataRecordBaseThread
{
    public DataRARecord(PlaybackEngine playbackEngine, PlayEngineData data)
    {
        super(playbackEngine, data);
    }
    
    public boolean isRecord()
    {
        return isrecord;
    }

    @Override
    public void createFile()
    {
        isrecord = true;
        Calendar c = Calendar.getInstance();
        // The begin hour, minute and second are stored on the engine as well as being written into
        // the start time string.
        playbackEngine.mHourBegin = c.get(Calendar.HOUR_OF_DAY);
        playbackEngine.mMinuteBegin = c.get(Calendar.MINUTE);
        playbackEngine.mSecBegin = c.get(Calendar.SECOND);

        // Calendar.MONTH is zero-based, so index 2 becomes month 3. Year, month and day are not
        // zero-padded, while hour, minute and second go through getDoubleTime.
        int month = c.get(Calendar.MONTH) + 1;
        String startTime = c.get(Calendar.YEAR) + "." + month + "." + c.get(Calendar.DAY_OF_MONTH) + " "
                + CommUtils.getDoubleTime(playbackEngine.mHourBegin + "") + ":"
                + CommUtils.getDoubleTime(playbackEngine.mMinuteBegin + "") + ":"
                + CommUtils.getDoubleTime(playbackEngine.mSecBegin + "");

        String filePara = "nSamplesPerSec=" + playbackEngine.nSamplesPerSec + "\n" + "nChannels=" + playbackEngine.nChannels + "\n"
                + "startTime=" + startTime + "\n" + "channelName=" + playbackEngine.m_channel_name + "\n" + "channelEnName="
                + playbackEngine.m_channel_enname + "\n" + "ID=" + playbackEngine.m_channel_ID + "\n";

        // Unlike the base createFile, this does not strip spaces from the path, and produce uses
        // the path exactly as stored here.
        playbackEngine.myRecordFilePath = playbackEngine.m_channel_RecordPath + "/" + playbackEngine.m_channel_name;
        try
        {
            // The file is opened in append mode, so if a file is still at this path from a
            // recording that was never produced, the new header is added after its old content.
            fosRecord = new FileOutputStream(playbackEngine.myRecordFilePath, true);
            try
            {
                fosRecord.write(filePara.getBytes());
                // The HeaderLen line carries the engine's header length value, and the header
                // itself follows on its own line.
                String raheader = "HeaderLen=" + playbackEngine.raAsfHeaderLength + "\n" + playbackEngine.raAsfHeader + "\n";
                fosRecord.write(raheader.getBytes());
            } catch (IOException e)
            {
                LogUtils.PST(e);
            }

        } catch (FileNotFoundException e1)
        {
            LogUtils.PST(e1);
        }

    }

    @Override
    public void writeFile(byte[] data)
    {
    }
    
    @Override
    public void writeFile(byte[] data, int length)
    {
        if (fosRecord != null)
        {
            try
            {
                LogUtils.DebugLog("playEngineManager writeFile");
                // Each chunk is framed by a line such as RTL=40|512 for timestamp 40 and length
                // 512, followed by the whole data array.
                String filePara = "RTL=" + playbackEngine.timeStamp + "|" + length + "\n";
                fosRecord.write(filePara.getBytes());
                fosRecord.write(data);
                // The duration becomes the sum of the timestamps of every chunk written since the
                // last produce.
                playbackEngine.m_durationTime += playbackEngine.timeStamp;
            } catch (IOException e)
            {
                e.printStackTrace();
            }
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

    private void produce()
    {
        // The flag is cleared first, so isRecord turns false even if no stream is open or the
        // rewrite fails.
        isrecord = false;
        try
        {
            if (fosRecord == null)
            {
                return;
            }
            fosRecord.close();
            fosRecord = null;
            File recordFile = new File(playbackEngine.myRecordFilePath);
            String recordFileName = playbackEngine.myRecordFilePath + "_" + playbackEngine.getNowDate() + ".ama";
            FileInputStream fis = new FileInputStream(recordFile);
            DataInputStream din = new DataInputStream(fis);
            // The final file is also opened for append, so if a file with the same dated name
            // already exists, the output goes after its content.
            FileOutputStream recordput = new FileOutputStream(recordFileName, true);
            // The final file begins with RA=1 and the summed duration. The total is then reset so
            // the next recording counts from zero.
            String dur = "RA=1\nduration=" + playbackEngine.m_durationTime + "\n";
            recordput.write(dur.getBytes());
            playbackEngine.m_durationTime = 0;
            byte[] buf = null;
            // The copy runs in 1024-byte blocks while fileLen counts down, and the last block is
            // sized to the remainder. For example, 2500 bytes give two full blocks and then one of
            // 452; exactly 2048 bytes end with an empty block.
            long fileLen = recordFile.length();
            while (true)
            {
                if (fileLen < 1024)
                {
                    buf = new byte[(int) fileLen];
                    fileLen = 0;
                    din.read(buf);
                    recordput.write(buf);
                    break;
                }
                buf = new byte[1024];
                fileLen -= 1024;
                if (din.read(buf) == -1)
                    break;
                recordput.write(buf);
            }
            recordput.close();
            din.close();
            // The temporary file is deleted only after both streams are closed. An exception
            // earlier in produce skips this step and leaves the temporary file in place.
            if (recordFile.exists())
            {
                recordFile.delete();
            }
        } catch (Exception e)
        {
            LogUtils.PST(e);
        }
    }

    @Override
    public void produceFile()
    {
        // Runs produce on its own thread so the caller is not blocked by the copy.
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
