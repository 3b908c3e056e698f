/*
 * Prepares a radio station list on a background thread. A list.zip file under the application's
 * file path is copied from assets when absent and XOR-decoded byte by byte into ulist.zip. The
 * first entry of that archive is extracted to list.dat, and each UTF-8 line of list.dat is parsed
 * into a RadioItemBean appended to AllRadio. refreshData only produces list.dat and then signals
 * READ_OVER to the registered handlers. refreshData_Read seeds AllRadio with non-empty favourites,
 * parses the list, and passes the vector in its message.
 */
package cn.soltetro.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.soltetro.bean.RadioItemBean;
import cn.soltetro.lib.SolteTroApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 读取电台列表
 * 
 *  读取流程：
 * 1、先读取收藏文件，如果有，优先使用
 * 2、读取list.zip（没有则从assets拷贝）解密、解压后读取
 * 
 */
public class GetRadio{
	private Context mContext;
	/**
	 * Replaced, not cleared, by each ReadRadio_All call; AnalyseData appends to whichever vector
	 * is current at that moment.
	 */
	private Vector<RadioItemBean> AllRadio = new Vector<RadioItemBean>();	// 所有电台列表
	public static final int READ_OVER = 1;	// 读完的消息 
	private Handler mHandler;
	/**
	 * Handlers notified by refreshData; only the constructor taking a Handler adds one, and
	 * setListener skips a handler already present.
	 */
	private ArrayList<Handler> mArrayList = new ArrayList<Handler>();

	public GetRadio(Handler hd, Context context) {
		setListener(hd);
		this.mContext = context;
	}
	
	/**
	 * No handler is registered here, so refreshData notifies nobody; refreshData_Read delivers its
	 * result to the handler passed in.
	 */
	public GetRadio( Context context) {
		this.mContext = context;
	}
	
	private void setListener(Handler hd) {
		if(!mArrayList.contains(hd)){
			mArrayList.add(hd);
		}
	}
	
	public void refreshData() {
		new Thread() {
			public void run() {
				CommUtils.setThreadPriorityNormal();
				ReadRadio();

				// 提示结果
				Message msg = Message.obtain();
				// One Message object is sent to every non-null registered handler, and any
				// exception while sending is caught and ignored.
				msg.what = GetRadio.READ_OVER;
				try{
					for(int i=0;i<mArrayList.size();i++){
						Handler hd = mArrayList.get(i);
						if(hd!=null){
							hd.sendMessage(msg);
						}
					}
				}catch(Exception e){
					
				}
			}
		}.start();
	}
	/** 
	 * 读取收藏文件和电台列表中的数据，结果通过h返回
	 * 
	 */
	public void refreshData_Read(final Handler h) {
		new Thread() {
			public void run() {
				CommUtils.setThreadPriorityNormal();
				ReadRadio_All();

				// 提示结果
				Message msg = Message.obtain();
				msg.what = GetRadio.READ_OVER;
				// This is the AllRadio vector that ReadRadio_All started for this call: the
				// favourites, or an empty one, with the parsed list appended.
				msg.obj = AllRadio;
				h.sendMessage(msg);
			}
		}.start();
	}
	/** 
	 * 读取收藏文件中的数据，再读取并解析电台列表
	 * 
	 */
	private void ReadRadio_All() {
		Vector<RadioItemBean> temp = new Vector<RadioItemBean>();
		// Favorites start the list only when non-empty, else it starts empty. AnalyseData then
		// appends the parsed list after them.
		temp = CommUtils.ReadFavorates();
		if(temp!=null && temp.size()>0){
			AllRadio = temp;
		} else {
			AllRadio = new Vector<RadioItemBean>();
		}
		
		GetAllRadioList_All();
	}
	/** 
	 * 取得并解析电台数据
	 * 
	 */
	public void GetAllRadioList_All() {
		// 取得电台列表
		UnZipFile();
		DecryptionZip();
		// Runs even when the earlier steps produced no list.dat; opening the missing file then
		// throws inside AnalyseData, leaving AllRadio holding only the favourites.
		AnalyseData();  
	}

	private void ReadRadio(){
		GetAllRadioList();  
	}
	/** 
	 * 取得电台数据（不解析）
	 * 
	 */
	public void GetAllRadioList() {
		// 取得电台列表
		UnZipFile();
		DecryptionZip();
	}
	
	/** 
	 * 将原始文件解密为ulist.zip
	 * 如果原始文件不存在，先拷贝assets里面的，再读取
	 * 
	 */
	private void UnZipFile() {
		String zipsrcFilePath = SolteTroApplication.gFilePath+SolteTroApplication.gJoyFmString+"_"+"list.zip";//压缩文件名
		String zipdstFilePath = SolteTroApplication.gFilePath+SolteTroApplication.gJoyFmString+"_"+"ulist.zip";//压缩文件名

		File zipsrcListFile = new File(zipsrcFilePath);// 原始文件
		File unzipListFile = new File(zipdstFilePath);// 解密后文件

		// The source is copied from assets when missing; if no file results, for example because
		// mContext is null, the step ends without writing ulist.zip.
		if (!zipsrcListFile.exists()) {// 原始文件不存在
			CopyRadioListFile();// 拷贝原始文件
			LogUtils.DebugLog("soltetro no file copy:"+zipsrcFilePath);

			if (!zipsrcListFile.exists()) {// 原始文件拷贝失败
				LogUtils.DebugLog("soltetro copy file faild:"+zipsrcFilePath);
				return;
			}
		}
		LogUtils.DebugLog("soltetro found file:"+zipsrcFilePath);

		try {

			FileInputStream is = new FileInputStream(zipsrcFilePath);
			FileOutputStream out = new FileOutputStream(zipdstFilePath);

			// The buffer is sized to the whole file, e.g. a 2048-byte list.zip gives a 2048-byte
			// buffer; each read that does not return -1 XORs the whole buffer, and a zero-length
			// file skips decoding and writes an empty ulist.zip.
			int len = (int) zipsrcListFile.length();
			byte[] buffer = new byte[len];

			// 每次读取成功后解密整个缓冲区
			while (is.read(buffer, 0, len) != -1 && len > 0) {
				buffer = decrypt(buffer);
			}
			out.write(buffer);
			
			out.close();
			is.close();
		} catch (IOException e) {
			// Both the source and the partly written output are deleted, so the next call copies
			// list.zip from assets again.
			DelFile(zipsrcListFile);
			DelFile(unzipListFile);
			LogUtils.DebugLog("soltetro UnZipFile faild");
			LogUtils.PST(e);
		} catch (Exception e) {
			DelFile(zipsrcListFile);
			DelFile(unzipListFile);
			LogUtils.DebugLog("soltetro UnZipFile faild");
			LogUtils.PST(e);
		}
		
	}

	/**
	 * 删除文件
	 * 
	 * @param file
	 */
	private void DelFile(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 从assets拷贝原始文件
	 * 
	 */
	private void CopyRadioListFile() {
		String fname = SolteTroApplication.gFilePath+SolteTroApplication.gJoyFmString+"_"+"list.zip";
		File myFilePath = new File(fname);

		String fileName = "list.zip";

		// An existing file is deleted even when mContext is null, in which case no list.zip
		// remains afterwards.
		if (myFilePath.exists()) {
			myFilePath.delete();
		}

		if (mContext != null) {
			try {

				myFilePath.createNewFile();

				InputStream inReadFile = mContext.getAssets().open(fileName);

				int size = inReadFile.available();
				byte[] buffer = new byte[size];
				LogUtils.DebugLog("not exist open :" + fileName + " size:"
						+ size);

				inReadFile.read(buffer);
				FileOutputStream fos = new FileOutputStream(myFilePath, false);
				fos.write(buffer);

				fos.close();
				inReadFile.close();
			} catch (Exception e) {
				LogUtils.PST(e);
			}
		}else{
			LogUtils.DebugLog("CopyRadioListFile mcontext is null");
		}
		
		
	}
	
	private void DecryptionZip() {
		String zipdstFilePath = SolteTroApplication.gFilePath+SolteTroApplication.gJoyFmString+"_"+"ulist.zip";// 压缩文件名
		String pFilePath = SolteTroApplication.gFilePath+SolteTroApplication.gJoyFmString+"_" + "list.dat";// 解压后的数据文件
		
		File unzipListFile = new File(zipdstFilePath);// 解密后文件
		File ListFile = new File(pFilePath);// 解压后的数据文件
	
		// A missing ulist.zip is rebuilt from the packaged asset, which replaces any existing
		// list.zip before UnZipFile runs again.
		if (!unzipListFile.exists()) {
			LogUtils.DebugLog("soltetro no file "+zipdstFilePath);
			CopyRadioListFile();// 重新拷贝原始文件

			UnZipFile();// 重新解密原始文件
			if (!unzipListFile.exists()) {// 解密失败
				LogUtils.DebugLog("soltetro DecryptionZip faild");
				return;
			}
		}

		try {

			// Unzip catches and logs its own exceptions, so failures inside it leave ulist.zip and
			// list.dat in place.
			Unzip(zipdstFilePath, pFilePath);

		} catch (Exception e) {
			DelFile(unzipListFile);
			DelFile(ListFile);
			LogUtils.DebugLog("soltetro DecryptionZip Exception");
			LogUtils.PST(e);
		}
	}

	/**
	 * 数据解析 同步 目前采用的原始文件
	 * 
	 */
	private void AnalyseData() {


		String pFilePath = SolteTroApplication.gFilePath+SolteTroApplication.gJoyFmString+"_"+"list.dat";
		File ListFile = new File(pFilePath);// 解压后的数据文件
		try {

			String tempString = null;

			BufferedReader reader = null;
			InputStreamReader read = new InputStreamReader(new FileInputStream(
					pFilePath), "utf-8");
			reader = new BufferedReader(read);
			// Lines for which GetRadioBean returns null are skipped; parsed items are appended
			// after any favourites already in AllRadio.
			while ((tempString = reader.readLine()) != null) {
				RadioItemBean Items = new RadioItemBean();
				
				Items = CommUtils.GetRadioBean(tempString);
				if(Items==null){
					continue;
				}
				//读取
				AllRadio.addElement(Items);
			}

			read.close();
			reader.close();

		} catch (Exception e) {
			// A read or parse failure deletes list.dat but keeps the items already appended.
			DelFile(ListFile);
			LogUtils.PST(e);
		}
	}
	
	/**
	 * 解压文件（只解压第一个条目） <br>
	 * zipFile --- zip文件的路径 <br>
	 * targetDir --- 解压后的目标文件路径 <br>
	 * 
	 */
	private static void Unzip(String zipFile, String targetDir) {
		int BUFFER = 4096; // 这里缓冲区我们使用4KB，
		String strEntry = ""; // 保存每个zip的条目名称

		LogUtils.DebugLog("Unzip start");

		try {

			BufferedOutputStream dest = null; // 缓冲输出流
			FileInputStream fis = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(fis));
			ZipEntry entry; // 每个zip条目的实例

			int count = 0;
			// Only the first entry is extracted, written to targetDir as a file path whatever the
			// entry is named; an archive with no entries writes nothing.
			if ((entry = zis.getNextEntry()) != null) {
				try {
					byte data[] = new byte[BUFFER];
					strEntry = entry.getName();

					File entryFile = new File(targetDir);// 新建目标文件
					File entryDir = new File(entryFile.getParent());
					if (!entryDir.exists()) {
						entryDir.mkdirs();
					}

					FileOutputStream fos = new FileOutputStream(entryFile);
					dest = new BufferedOutputStream(fos, BUFFER);
					while ((count = zis.read(data, 0, BUFFER)) > 0) {
						dest.write(data, 0, count);
					}

					dest.flush();
					dest.close();
				} catch (Exception ex) {
					LogUtils.DebugLog("soltetro Unzip Exception");
					LogUtils.PST(ex);
				}
			}

			// 条目读取完毕后关闭
			if (count == -1) {
				zis.closeEntry();
			}
			zis.close();

		} catch (Exception e) {
			LogUtils.DebugLog("soltetro Unzip Exception");
		}
		LogUtils.DebugLog("soltetro Unzip ok");
	}

	// 解密
	private byte[] decrypt(byte[] bytes) {
		// Flips every byte in place by XOR with a fixed constant and returns the same array, so
		// applying it twice restores the input.
		int len = bytes.length;
		for (int i = 0; i < len; i++) {
			bytes[i] ^= 0x6e;
		}
		return bytes;
	}
	
	
}
