/*
 * Runs one HTTP GET or POST in the background, retrying and timing out, and hands the body to a
 * subclass. start launches a RequestThread that does the network work, then a ControlThread that
 * polls the request thread's state every 100 ms. The control thread starts a fresh request thread
 * on a timeout or error, and calls requestFail once retries run out. The shared active flag and
 * the lock let only one request thread call dealResultData. Both callbacks run on these background
 * threads, never on the caller's thread.
 */
package com.velvalia.version;

import android.content.Context;
import android.util.Log;

import com.velvalia.NetProxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 网络请求基类
 * 
 */
public abstract class RequestTask {
	/**
	 * getClass() gives the runtime subclass, so log lines carry the concrete task's full class
	 * name.
	 */
	private final String TAG = getClass().getName();	// 调试标志
	
	public static final int ERROR_CODE_NETWORK_ERROR = 0;	// 错误码：网络传输错误
	public static final int ERROR_CODE_SERVER_ERROR = 1;	// 错误码：服务端错误
	public static final int ERROR_CODE_NETWORK_TIMEOUT = 2;	// 错误码：网络超时
	public static final int ERROR_CODE_PARSE_ERROR = 3; // 错误码：解析错误
	
	public static final String ERROR_INFO_NETWORK_ERROR = "网络传输错误, 请确认网络连接正常！";
	public static final String ERROR_INFO_SERVER_ERROR = "服务器繁忙！";
	public static final String ERROR_INFO_NETWORK_TIMEOUT = "网络传输超时, 请保证网络连接通畅！";
	public static final String ERROR_INFO_PARSE_ERROR = "数据解析错误！";
	
	public static final int REQUEST_METHOD_GET = 0;		// 请求方式：get
	public static final int REQUEST_METHOD_POST = 1;	// 请求方式：post
	
	private Context context; // 上下文
	private String strUrl;	//获取资源的Http地址
	/**
	 * Counts retries after the first attempt, so total attempts are maxRetryCount + 1; with the
	 * default of 1 a request is tried twice.
	 */
	private int maxRetryCount = 1;	// 连接失败或超时后最大重试次数
	/**
	 * Compared against the time since the latest attempt started, and checked only while that
	 * attempt is still in STATE_BEGIN.
	 */
	private int maxRequestTime = 10000;	// 最大等待请求时间(毫秒)
	/**
	 * Guards the final check-and-deliver step so that two request threads cannot both deliver a
	 * result.
	 */
	private Object lock = new Object(); 
	private int requestMethod;	// 请求方式
	private byte[] postData;	// post数据
	private DragonHttpHeader dragonHttpHeader;	// 请求头
	/**
	 * errorCode and errorInfo keep the most recent failure; they are passed to requestFail only
	 * when the control thread gives up.
	 */
	private int errorCode;	// 错误码
	private String errorInfo;	// 错误信息
	
	/**
	 * Replaced by null in destroy so a later destroy does nothing more.
	 */
	protected ControlThread controlThread;	// 控制线程实例
	/**
	 * Reassigned by the control thread on each retry; the control thread only watches the newest
	 * instance.
	 */
	protected RequestThread requestThread;	// 请求线程实例
	
	/**
	 * 下载状态
	 * 1. 不存在：-1
	 * 2. 开始请求：0
	 * 3. 下载中：1
	 * 4. 下载完成：2
	 * 5. 下载失败：3
	 */
	public static final int STATE_DEAD = -1;	// 下载状态：不存在
	/**
	 * The ControlThread acts on BEGIN (timeout check), COMPETION (stop) and ERROR (retry). DEAD
	 * and DOWNLOAD are left alone, so a body being read is not timed out.
	 */
	public static final int STATE_BEGIN = 0;	// 下载状态：开始请求
	public static final int STATE_DOWNLOAD = 1;	// 下载状态：下载中
	public static final int STATE_COMPETION = 2;	// 下载状态：下载完成
	public static final int STATE_ERROR = 3;	// 下载状态：下载失败
	
	/**
	 * 该Get请求，默认错误重试次数为1次，总时间10秒。
	 * @param context
	 * @param strUrl
	 */
	public RequestTask(Context context, String strUrl, int requestMethod, DragonHttpHeader dragonHttpHeader){
		this.context = context;
		this.strUrl = strUrl;
		this.requestMethod = requestMethod;
		this.dragonHttpHeader  = dragonHttpHeader;
	}
	
	/**
	 * 该Post请求，默认错误重试次数为1次，总时间10秒。
	 * @param context
	 * @param strUrl
	 * @param postData
	 * @param requestMethod
	 */
	public RequestTask(Context context, String strUrl, byte[] postData, int requestMethod, DragonHttpHeader dragonHttpHeader){
		this.context = context;
		this.strUrl = strUrl;
		this.requestMethod = requestMethod;
		this.postData = postData;
		this.dragonHttpHeader = dragonHttpHeader;
	}
	
	/**
	 * 设置最大重试次数
	 * @param maxRetryCount
	 */
	public void setMaxRetryCount(int maxRetryCount){
		this.maxRetryCount = maxRetryCount;
	}
	
	/**
	 * 设置最大等待请求时间(毫秒)
	 * @param maxRequestTime
	 */
	public void setMaxRequestTime(int maxRequestTime){
		this.maxRequestTime = maxRequestTime;
	}
	
	/**
	 * 请求结果处理数据
	 * @param buffResultData
	 */
	public abstract void dealResultData(byte[] buffResultData) throws IOException;
	
	/**
	 * 请求失败处理
	 * @param errorCode
	 * @param errorInfo
	 */
	public abstract void requestFail(int errorCode, String errorInfo);
	
	/**
	 * The request thread must exist before the control thread starts, because ControlThread.run
	 * reads requestThread.getFlag() on its first pass.
	 */
	public void start(){
		setActive(true);
        
		// 创建请求线程实例并启动
		requestThread = new RequestThread();
		requestThread.start();
		// 创建控制实例并启动
		controlThread = new ControlThread();
		controlThread.start();
	}
	
	
	/**
	 * 销毁线程
	 */
	public void destroy() {
		// Only the control thread is stopped. A request thread in flight keeps running, but it
		// sees the task inactive and drops its data instead of calling dealResultData.
		setActive(false);
		// 销毁控制线程
		if (controlThread != null) {
			controlThread.setControlActive(false);
			controlThread = null;
		}
	}
	
	/**
	 * Shared by all threads of the task: it is cleared on success, on final failure and by
	 * destroy, and it is set again when each attempt begins.
	 */
	private boolean active; 
	public synchronized boolean getActive() {
		return active;
	}
	public synchronized void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * synchronized so that the code and its message always stay a matching pair when written from
	 * a request thread and read by the control thread.
	 */
	public synchronized void setLastErrorInfo(int errorCode, String errorInfo){
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
	}
	
	/**
	 * 用来负责控制http线程失败重新请求以及超时处理。
	 */
	class ControlThread extends Thread{
		/**
		 * Separate from active so that destroy or a completed request can end this loop without
		 * touching the task-wide flag.
		 */
		private	boolean controlActive;		// 控制线程启动标识
		public synchronized boolean getControlActive(){
			return controlActive;
		}
		public synchronized void setControlActive(boolean controlActive) {
			this.controlActive = controlActive;
		}
		
		private int retryCount;
		private long downloadStartTime;
		
		@Override
		public void run() {
			setControlActive(true);
			retryCount = 0;
			downloadStartTime = System.currentTimeMillis();
			// The loop ends when the request completes, when retries are exhausted, or when
			// destroy or a delivering request thread clears either flag.
			while(getControlActive() && getActive()){
				if(requestThread.getFlag() == STATE_BEGIN){
					long currTime = System.currentTimeMillis();
					long downloadDurtion =currTime - downloadStartTime;
					// Example: with maxRequestTime 10000, an attempt still connecting 10.1 s after
					// it started is treated as a timeout. The old thread is not stopped and may
					// still finish and deliver.
					if(downloadDurtion > maxRequestTime){
						setLastErrorInfo(ERROR_CODE_NETWORK_TIMEOUT, ERROR_INFO_NETWORK_TIMEOUT);
						tryStartNewDownloadThread();
					}
           	    } else if(requestThread.getFlag() == STATE_COMPETION){		// 请求结束
           	    	// Only this loop stops here; the request thread has already cleared active and
           	    	// is delivering the result.
           	    	setControlActive(false);
				} else if(requestThread.getFlag() == STATE_ERROR){		// 请求失败
					// Reached for non-200 responses and exceptions; the error code the request
					// thread stored is kept for requestFail.
					tryStartNewDownloadThread();
				}
				
				try {
					// A 100 ms poll, so a timeout or failure is noticed up to about 100 ms late.
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		private void tryStartNewDownloadThread(){
			// Example with maxRetryCount 1: the first failure sees retryCount 0, starts a new
			// thread and makes it 1; the second failure sees 1 >= 1 and reports failure.
			if(retryCount >= maxRetryCount){	// 下载次数达到最大次数
				// Clearing the flags before requestFail stops this loop and makes any late request
				// thread drop its data.
				requestThread = null;
				setControlActive(false);
				setActive(false);
				requestFail(errorCode, errorInfo);
			} else {	// 尝试启动新的下载线程
				requestThread = new RequestThread();
				requestThread.start();
				downloadStartTime = System.currentTimeMillis();
				retryCount++;
			}
		}
	}
	
	/**
	 *	Http请求
	 */
	public class RequestThread extends Thread {
		/**
		 * Set only so the log can tell a delivering request from one whose data is dropped; it
		 * does not change control flow.
		 */
		private boolean isDirty; // 是否为多余的网络请求（由于网络超时产生的多余请求），如果是则不处理结果
		private byte[] buffDownloadData;
		private final int DOWNLOAD_BUFFER_SIZE = 1024;
		/**
		 * Starts at STATE_DEAD until run sets STATE_BEGIN, so the control thread does nothing
		 * while a new thread has not yet run.
		 */
		private int flag = STATE_DEAD;
		public int getFlag() {
			return flag;
		}
		public void setFlag(int flag) {
			this.flag = flag;
		}
		
		@Override
		public void run() {
			// Any other requestMethod fails the assertion and leaves the flag at STATE_DEAD, so
			// the control thread neither retries nor times out.
			if (requestMethod == REQUEST_METHOD_GET) {
				getRequest();
			} else if (requestMethod == REQUEST_METHOD_POST) {
				postRequest();
			} else {
				Assert.assertTrue("requestMethod需要设置", false);
			}
		}
		
		/**
		 * 缓存数据
		 * @param buffer
		 * @param nReadBytes
		 */
		private void writeData(byte[] buffer, int nReadBytes) {
			// Each chunk reallocates and copies the whole array. For example, reads of 1024 then
			// 300 bytes give arrays of 1024 and then 1324 bytes.
			if (buffDownloadData != null) {
				int newSize = buffDownloadData.length + nReadBytes;
				byte[] temp = new byte[newSize];
				System.arraycopy(buffDownloadData, 0, temp, 0, buffDownloadData.length);
				System.arraycopy(buffer, 0, temp, buffDownloadData.length, nReadBytes);
				buffDownloadData = temp;
			} else {
				buffDownloadData = new byte[nReadBytes];
				System.arraycopy(buffer, 0, buffDownloadData, 0, nReadBytes);
			}
		}
		
		/**
		 * 构造函数
		 */
		public RequestThread(){
			
		}
		
		/**
		 * Get请求
		 */
		private void getRequest() {
			// 等待加载资源
			long requestStartTime = System.currentTimeMillis();
			Log.d(TAG, "Http Get访问开始。" + strUrl);
			
			// Each attempt marks the task active again, including an attempt started after an
			// earlier one was abandoned by a timeout.
			setActive(true);
			flag = STATE_BEGIN; 	// 线程开始工作，标识为STATE_BEGIN
			
			InputStream datain = null;
			
			try {				
				HttpURLConnection conn = NetProxy.openHttpConnection(context, strUrl);
		    	
		    	conn.setRequestMethod("GET");
		    	conn.setAllowUserInteraction(true);
		    	
		    	if (dragonHttpHeader != null) {
		        	List<Header> listHeader = dragonHttpHeader.getHeader();
		        	int nSize = listHeader.size();
		       		for (int i = 0; i < nSize; i++) {
		       			Header header = listHeader.get(i);
		       			conn.addRequestProperty(header.getName(), header.getValue());
		       		}
		    	} 
		    	
		    	conn.connect();
	    	
		    	// Set when destroy or another thread's delivery happened while connecting;
		    	// STATE_DEAD makes the control thread ignore this thread.
		    	if(!getActive()){
					flag = STATE_DEAD; 
					dealDirtyDataDebugInfo(true);
					return;
				}
		    	
				int contentLength = conn.getContentLength();
				Log.i(TAG, "contentLen:" + contentLength);
				// A response without a Content-Length, for example a chunked one, reports -1 and
				// is read to the end of the stream.
	    	
				int responseCode = conn.getResponseCode();
	    	
				Log.i(TAG, "responseCode: " + responseCode);
				
				// getInputStream 对错误响应会抛出异常, 所以只在200时读取
				datain = responseCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() : null; // 完全传回数据响应
				// Taken before the body is read, so the log splits the time into connecting and
				// reading.
				long requestConnectSuccessTime = System.currentTimeMillis();
				Log.d(TAG, "Http Get访问，连接已建立成功。");
				
				// Any status other than 200, including other 2xx codes, goes to the error branch
				// and may be retried.
				if (responseCode == HttpURLConnection.HTTP_OK && datain != null) {
					flag = STATE_DOWNLOAD;
					
					buffDownloadData = null;
				
					byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];	// 分配下载区
					
					int nReadBytes;
					// Checking getActive before each read lets destroy stop the download after the
					// current chunk.
					while (getActive() && (nReadBytes = datain.read(buffer)) != -1) {
						writeData(buffer, nReadBytes);
					}
				
					if (getActive()) {		// 下载过程中没有被停止，下载正常结束
						// The second check under lock, together with setActive(false), lets only
						// one thread deliver a result. Any other thread sees the task inactive and
						// drops its data.
						synchronized (lock) {
							// The second check is needed because another request thread may
							// deliver between the unlocked check and taking the lock.
							if (getActive()) {	// 不是被停止的做成完成的
								
								setFlag(STATE_COMPETION);
								
								setActive(false);
								
								dealDirtyDataDebugInfo(false);
								
								// 处理下载到的数据
								try {
									// A 200 response with an empty body leaves buffDownloadData
									// null, and null is what is passed here.
									dealResultData(buffDownloadData);
								} catch (IOException e) {
									e.printStackTrace();
									// The flag is already STATE_COMPETION, so a parse failure is
									// reported once and never retried.
									requestFail(ERROR_CODE_PARSE_ERROR, ERROR_INFO_PARSE_ERROR);
								}
							} else {	// 变成了被停止的情况
								dealDirtyDataDebugInfo(true);
							}
						}
					} else {	// 下载过程中被停止了，下载禁止结束
						dealDirtyDataDebugInfo(true);
					}
				} else {
					// The STATE_ERROR flag and the server error code make the control thread retry
					// or report ERROR_CODE_SERVER_ERROR.
					dealDirtyDataDebugInfo(true);
					flag = STATE_ERROR; 
					setLastErrorInfo(ERROR_CODE_SERVER_ERROR, ERROR_INFO_SERVER_ERROR);
				}
				
				long requestEndTime = System.currentTimeMillis();
				printRequestTime(requestStartTime, requestConnectSuccessTime, requestEndTime);
			} catch (Exception e) {
				// Covers connect failures, read failures and a null NetProxy connection; this is
				// reported as a network error on the final attempt.
				flag = STATE_ERROR; 
				setLastErrorInfo(ERROR_CODE_NETWORK_ERROR, ERROR_INFO_NETWORK_ERROR);
				e.printStackTrace();
			} finally {
				// datain is null for non-200 responses or when the failure came before the stream
				// was opened, so only an opened stream is closed.
				if (datain != null) {
					try {
						datain.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Post请求
		 */
		private void postRequest() {
			// 等待加载资源
			long requestStartTime = System.currentTimeMillis();
			Log.d(TAG, "Http Post访问。" + strUrl);
			
			setActive(true);
			flag = STATE_BEGIN; 	// 线程开始工作，标识为STATE_BEGIN
			
			InputStream in = null;
			
			try {
				HttpPost httpPost = new HttpPost(strUrl);
				
				// The POST sends postData as the raw request body, exactly as given.
				ByteArrayEntity entity = new ByteArrayEntity(postData);
				httpPost.setEntity(entity);
				
				HttpClient httpClient = new DefaultHttpClient();
				
				// The proxy is applied only when NetProxy returns one; otherwise the client
				// connects directly.
				HttpHost proxy = NetProxy.getProxy(context);
				if (proxy != null) {
					//设置请求代理
					httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
				
				if (dragonHttpHeader != null) {
					List<Header> listHeader = dragonHttpHeader.getHeader();
					int nSize = listHeader.size();
					for (int i = 0; i < nSize; i++) {
						httpPost.addHeader(listHeader.get(i));
					}
				}
				
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();
				int nResponseCode = response.getStatusLine().getStatusCode();
				Log.i(TAG, "responseCode:" + nResponseCode);
				
				in = httpEntity.getContent();
				long requestConnectSuccessTime = System.currentTimeMillis();
				Log.d(TAG, "Http Post访问，连接已建立成功。");
				
				// The GET path marks this case STATE_DEAD, while this path marks it complete.
				// Either way the control loop exits because the task is inactive.
				if (!getActive()) {
					flag = STATE_COMPETION;
					dealDirtyDataDebugInfo(true);
					return;
				}

				// The status code decides success here, because getContent is read for every
				// status.
				if (nResponseCode == HttpURLConnection.HTTP_OK && in != null) {
					flag = STATE_DOWNLOAD;
					
					buffDownloadData = null;
				
					byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];	// 分配下载区
					
					int nReadBytes;
					while (getActive() && (nReadBytes = in.read(buffer)) != -1) {
						writeData(buffer, nReadBytes);
					}
					
					if (getActive()) {		// 下载过程中没有被停止，下载正常结束
						synchronized (lock) {
							if (getActive()) {	// 不是被停止的做成完成的
								setFlag(STATE_COMPETION);
								
								setActive(false);
								dealDirtyDataDebugInfo(false);
								
								// 处理下载到的数据
								try {
									dealResultData(buffDownloadData);
								} catch (IOException e) {
									e.printStackTrace();
									requestFail(ERROR_CODE_PARSE_ERROR, ERROR_INFO_PARSE_ERROR);
								}
							} else {	// 变成了被停止的情况
								dealDirtyDataDebugInfo(true);
							}
						}
					} else {	// 下载过程中被停止了，下载禁止结束
						dealDirtyDataDebugInfo(true);
					}
				} else {
					dealDirtyDataDebugInfo(true);
					flag = STATE_ERROR; 
					setLastErrorInfo(ERROR_CODE_SERVER_ERROR, ERROR_INFO_SERVER_ERROR);
				}
				
				long requestEndTime = System.currentTimeMillis();
				printRequestTime(requestStartTime, requestConnectSuccessTime, requestEndTime);
			} catch (Exception e) {
				flag = STATE_ERROR;
				setLastErrorInfo(ERROR_CODE_NETWORK_ERROR, ERROR_INFO_NETWORK_ERROR);
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * The times logged are the total, the time to connect, and the time to read and process.
		 */
		private void printRequestTime(long requestStartTime, long requestConnectSuccessTime, long requestEndTime){
			Log.d(TAG, "Http访问结束。" + strUrl + getDirtyDescription() + "（" + (requestEndTime - requestStartTime) + "ms）" + "（建立连接时间：" + 
					(requestConnectSuccessTime - requestStartTime) + "ms, 读取和处理时间为：" + (requestEndTime - requestConnectSuccessTime) + "ms" + ")");
		}
		
		private String getDirtyDescription(){
			return isDirty ? "（多余的垃圾网络连接）" + strUrl : "（有效的网络连接）";
		}
		
		/**
		 * Stores the flag so that printRequestTime, which runs later, reports the same
		 * classification.
		 */
		private void dealDirtyDataDebugInfo(boolean isDirty){
			this.isDirty = isDirty;
			Log.d(TAG, getDirtyDescription());
		}
	}
}
