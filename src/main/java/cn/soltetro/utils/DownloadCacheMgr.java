/*
 * Bounded queue of payload packets between a downloading producer and a decoding consumer.
 * Producers add through addBuffer or addItemPayload and call ObjectUtils.Wait on waitgetPayBuffer
 * once the queued bytes reach MaxBufferSize. getArrayBuffer takes either one whole packet or an
 * exact byte count, cutting packets when needed, and wakes producers after each take. When there
 * is too little data it waits up to 1500 ms on waitGetBuffer and returns null. waitCopyBuffer
 * guards iteration and clearing of iPayBufs, and Stop wakes both sides.
 */
package cn.soltetro.utils;

import cn.soltetro.bean.SolteTro_ItemPayload;

import java.util.Vector;

/**
 * 
 * 下载缓冲区                                        
 */
public class DownloadCacheMgr {
	/**
	 * Byte count at or above which a producer waits after adding.
	 */
	private static final int MaxBufferSize = 200000;
	public Vector<SolteTro_ItemPayload> iPayBufs = new Vector<SolteTro_ItemPayload>(); // 包缓冲区
	private Object  waitCopyBuffer = null ; //下载控制
	private Object  waitGetBuffer = null ;  //解码控制
	protected Object  waitgetPayBuffer = null ;  //下载控制
	/**
	 * Changed by addItemPayload and by whole-packet takes; addBuffer does not change it and
	 * recounts with computeBytes instead.
	 */
	private long paybufSize = 0 ;  
	
	 //将缓冲区内的数据累加
	public int getBufLenght(){
		// Packets whose data is null count as 0 bytes.
		int len = 0 ;
		synchronized (waitCopyBuffer){
			for(int i = 0 ; i < iPayBufs.size() ; i++){
				if(iPayBufs.get(i).data != null){
					len += iPayBufs.get(i).data.length;
				}
			}
		}
		return len;
	}
	
	public DownloadCacheMgr(){
		waitCopyBuffer = new Object() ;
		waitGetBuffer = new Object() ;
		waitgetPayBuffer = new Object() ;
		iPayBufs.clear();
		paybufSize = 0 ;  // 入队列或出队列的时候维护这个值
	}
	
	public void NotifyGetBuffer(){  
		ObjectUtils.NotifyAll(waitGetBuffer);
	}
	
	public void addBuffer(SolteTro_ItemPayload hd) {
		addBuffer(hd, null) ;
	}
	/**
	 * 添加下载的数据包到缓冲区
	 *
	 */
	public void addBuffer(SolteTro_ItemPayload item, DownloadMp3Thread.FileDataInfo fileDataInfo) {
		synchronized (waitCopyBuffer){
			iPayBufs.addElement(item); //添加一个到缓冲区		
			if(fileDataInfo != null){
				// Moves the download position forward by the queued bytes so the next download
				// resumes after them.
				fileDataInfo.startPos += item.getLen() ;  //记录当前读到哪个位置的数据
			}
			ObjectUtils.NotifyAll(waitGetBuffer) ;
		}
		
		// Backpressure: the producer waits until a take calls NotifyAll on waitgetPayBuffer, or
		// until Stop is called.
		if(computeBytes() >= MaxBufferSize){
			ObjectUtils.Wait(waitgetPayBuffer);
		}
	}
	
	public void Stop(){
		// Wakes both the consumer and the producer so neither stays waiting after a stop.
		ObjectUtils.NotifyAll(waitGetBuffer) ;
		ObjectUtils.NotifyAll(waitgetPayBuffer);
	}

	private void sleep(long time){
		return ;
	}

	
	public synchronized SolteTro_ItemPayload getArrayBuffer(int size) {
		// Synchronized on this object, so only one take or clearBuf runs at a time; producers take
		// only waitCopyBuffer.
		SolteTro_ItemPayload db = null ;
		boolean needWait = false ;
		// Whole-packet mode, used by the WMA decoder through getBuffer(-1).
		if(size < 0){  //取整个包
			if(iPayBufs.size() > 0) {  //获取第一个缓冲
				db = iPayBufs.get(0);
				paybufSize -= db.getLen() ;
				iPayBufs.remove(0);   //从队列里删除第0个
				synchronized (waitCopyBuffer){
					ObjectUtils.NotifyAll(waitgetPayBuffer);
					sleep(2);
				}  //通知下载线程
			}else{
				needWait = true ;
			}
		}else{      //取指定长度的包,不足指定长度进行阻塞
			int len = getBufLenght() ;
			// Needs strictly more bytes buffered than asked; an exact match falls through to the
			// last-block check below.
			if(size < len){ //当前的元素总长度是否大于要获取的长度
				db = new SolteTro_ItemPayload();
				db.data = new byte[size] ;

				SolteTro_ItemPayload item = null ;
				int pos = 0 ;
				int bufLen = iPayBufs.size() ;
				// Example: size 1000 with packets of 600 and 700 takes all 600 and removes that
				// packet, then takes 400 of the 700, leaving 300 at the head.
				for(int i = 0 ; i < bufLen ; i++){  //循环获取size长度的buffer
					item = iPayBufs.get(0);
					int itemLen = item.getLen();
					int needSize = size-pos ;
					if(itemLen == needSize){ //这一个直接用
						System.arraycopy(item.data, 0, db.data, pos, itemLen);
						db.lastBlock = item.lastBlock ;
						//重置队列中的数据
						iPayBufs.remove(0) ;    //删除第0个
						break ;
					}else if(itemLen > needSize){  //这个节点的数据大于所需数据
						System.arraycopy(item.data, 0, db.data, pos, needSize);						
						byte[] newBuf = new byte[itemLen-needSize] ; 
						//重置当前的数据
						System.arraycopy(item.data, needSize, newBuf, 0, itemLen-needSize);
						item.data = newBuf ;
						break ;
					}else{  //这个节点的还不够
						System.arraycopy(item.data, 0, db.data, pos, itemLen);
						pos += itemLen ;
						db.lastBlock = item.lastBlock ;
						iPayBufs.remove(0) ;   //删除第0个
					}
				}	
				synchronized (waitCopyBuffer){
					ObjectUtils.NotifyAll(waitgetPayBuffer);
					sleep(10);
				}  //通知下载线程
			}else{
				int bufLen = iPayBufs.size() ;
				// When the tail packet is the last block, everything left is returned even if it
				// is shorter than size; this short reply is how the MP3 reader detects the last
				// frame.
				if((bufLen > 0) && iPayBufs.get(bufLen-1).lastBlock){ //发现最后数据，按照最大的长度进行分配
					Log("getArrayBuffer last data ");
					db = new SolteTro_ItemPayload();
					db.data = new byte[len] ;	
					
					SolteTro_ItemPayload item = null ;
					int pos = 0 ;				
					for(int i = 0 ; i < bufLen ; i++){  //循环取出缓冲区内全部buffer
						item = iPayBufs.get(0);
						int itemLen = item.getLen();
						System.arraycopy(item.data, 0, db.data, pos, itemLen);
						pos += itemLen ;
						db.lastBlock = item.lastBlock ;
						iPayBufs.remove(0) ;   //删除第0个
					}
				}else{   //还没有最后数据，进行等待
					needWait = true ;
				}
			}
		}

		if(needWait){
			// db is null here, so the caller gets null after the wait and must ask again.
			ObjectUtils.WaitForTime(waitGetBuffer,1500) ;
		}
		return db ;
	}
	
	/**
	 * 添加元素到缓冲区
	 */
	protected void addItemPayload(SolteTro_ItemPayload itemPay) {
		// Unlike addBuffer, this keeps paybufSize current and uses it for the backpressure check.
		iPayBufs.addElement(itemPay); //添加一个到缓冲区	
		paybufSize += itemPay.getLen() ;
		synchronized (waitCopyBuffer){	
			ObjectUtils.NotifyAll(waitGetBuffer) ;
			sleep(2) ;
		}
		
		//当当前缓冲区的数据大于最大的缓冲区容量之后进行等待，等待到当前缓冲区的数据被读取小于最大缓冲区数据方可继续缓冲数据
		if(paybufSize >= MaxBufferSize ){
			ObjectUtils.Wait(waitgetPayBuffer);
		}
	}
	
	/**
	 * 将缓冲区内的数据长度累加
	 * @return  缓冲区内的数据长度
	 */
	private long computeBytes() {
		long total = 0 ;
		synchronized (waitCopyBuffer){
			for(int i = 0 ; i < iPayBufs.size() ; i++){
				total += iPayBufs.get(i).getLen();
			}
		}
		return total ;
	}
	
	private void Log(String str){
		if (LogUtils.LOG_ON) {
			LogUtils.d("soltetro", "DownloadCacheMgr " +str);
		}
	}
	
	//清空数据; synchronized like getArrayBuffer, so a take never sees the queue emptied midway
	public synchronized void clearBuf(){
		synchronized (waitCopyBuffer){
			iPayBufs.clear() ;
		}
	}
}
