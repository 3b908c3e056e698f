/*
 * Abstract on-demand data source that adds total-size and seek-position queries and makes
 * getDataType abstract again for its subclasses.
 */
package cn.soltetro.utils;

public abstract class DataSupportDemandThread extends DataSupportBaseThread
{
    public DataSupportDemandThread(PlaybackEngine playbackEngine, PlayEngineData data)
    {
        super(playbackEngine, data);
    }

    public abstract int getTotalSize();

    public abstract int getSeekPos();
    
    public abstract void seek(double seek);
    
    public abstract int getDataType() ;
}
