/*
 * Runs song downloads one at a time from a queue held by one shared instance. addTask appends a
 * task and starts it only when it is the sole entry. Each download asks the server for the song's
 * address, then streams the file on a new thread. Every way a download ends removes the task,
 * sends -2 to listeners and starts the new queue head, while progress percentages reach listeners
 * along the way.
 */
package com.prinovio.utils;

import android.content.Context;

import com.example.songtastedemo.Consts;
import com.lidroid.xutils.http.ResponseInfo;
import com.prinovio.bean.TaskInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadUtil {
	private static DownloadUtil downloadUtil;
	// Copied on write: screens register and unregister on the main thread while the download
	// thread reports to them.
	private List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();
	private ArrayList<TaskInfo> infos = new ArrayList<TaskInfo>();
	private Context context;
	private DownloadUtil(Context context){
		this.context = context;
	}
	
	/**
	 * Creates the instance on the first call with that caller's context; later calls return it
	 * whatever context they pass.
	 */
	public static DownloadUtil getInstance(Context context){
		if(downloadUtil == null){
			downloadUtil = new DownloadUtil(context);
		}
		return downloadUtil;
	}
	
	/**
	 * Only a task that lands in an empty queue starts at once; others wait until the running
	 * download ends and starts the queue head.
	 */
	public synchronized void addTask(TaskInfo taskInfo){
		infos.add(taskInfo);
		if(infos.size() == 1){
			download(taskInfo);
		}
	}
	
	public synchronized void removeTast(TaskInfo taskInfo){
		infos.remove(taskInfo);
	}

	public int getTaskListSize() {
		return infos.size();
	}

	public ArrayList<TaskInfo> getTaskInfos() {
		return infos;
	}

	public synchronized boolean isContain(String songId) {
		for(int i = 0;i < infos.size(); i++){
			if(infos.get(i).song_id.equals(songId)){
				return true;
			}
		}
		return false;
	}

	public void registDownloadListener(DownloadListener listener) {
		listeners.add(listener);
	}
	
	public void unregistDownloadListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Removes an earlier file, then requests the address; the task stays queued until one of the
	 * end paths below removes it.
	 */
	public void download(final TaskInfo taskInfo) {
		final File file = taskInfo.file;
		if(file.exists()){
			file.delete();
		}
		// The host comes from Consts, chosen by the open_ip_access preference, which is true when
		// unset.
		XHttpUtil.getInstance().getRequest("http://"+(Consts.getUrl(context.getSharedPreferences("access_config", Context.MODE_PRIVATE).getBoolean("open_ip_access", true)))+"/api/android/songurl.php?songid="+taskInfo.song_id, new XHttpUtil.HttpCallBack() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo, int responseCode) {
				String r = responseInfo.result;
				String code = null;
				String regex = "<code>(.*)</code>",
						url = null;  
				Pattern p = Pattern.compile(regex);  
				Matcher m = p.matcher(r);  
				// Greedy .* takes the text from the first <code> to the last </code> on the line;
				// with no match, code stays null and the download goes on.
				if (m.find()) {  
					code = m.group(1).trim();  
				}  
				final String furl;
				// A code of -1 ends the task: listeners get -2, the same value sent when a
				// download ends, and the next queued task starts.
				if("-1".equals(code)){//服务器返回了错误的代码不能继续下载
					removeTast(taskInfo);
					for(DownloadListener listener : listeners){
						listener.onChange(taskInfo.song_id,-2);
					}
					if(infos.size() > 0)
						download(infos.get(0));
					return;
				}else{
					regex = "<url>(.*)</url>";
					p = Pattern.compile(regex);  
					m = p.matcher(r);  
					if (m.find()) {  
						url = m.group(1).trim();  
					}  
					if(url == null || !url.endsWith("mp3")){//下载的地址不是mp3
						removeTast(taskInfo);
						for(DownloadListener listener : listeners){
							listener.onChange(taskInfo.song_id,-2);
						}
						if(infos.size() > 0)
							download(infos.get(0));
						return;
					}
					furl = url;
				}
				// The file is streamed on its own thread in 4 KB chunks, written as they are read.
				new Thread(){
					@Override
					public void run() {
						super.run();
						try {
							URL url = new URL(furl);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setDoInput(true);
							conn.connect();
							InputStream in = conn.getInputStream();
							// This is -1 when the server sends no length, which the progress step
							// treats as unknown.
							long max = conn.getContentLength();
							//读取数据
							byte[] mByte = new byte[4*1024];
							int len;
							FileOutputStream out = new FileOutputStream(file);
							int temp = 0;
							while ((len = in.read(mByte)) != -1) {
								out.write(mByte, 0, len);
								// Percent of bytes written so far, e.g. 1,500,000 of 5,000,000
								// gives 30; with no length known it stays 0 and is not reported.
								int schedule = max > 0 ? (int) (file.length()*100/max) : 0;
								// Sends only a changed percent that is a multiple of 3, so 30 is
								// sent and 31 skipped; since temp starts at 0, a 0 percent is
								// never sent.
								if(temp != schedule && (schedule % 9 == 0 || schedule % 6 == 0 || schedule % 3 == 0)){//防止变化过快，只能能够被3整除改变进度
									temp = schedule;
									for(DownloadListener listener : listeners){
										listener.onChange(taskInfo.song_id,schedule);
									}
								}
							}
							out.flush();
							out.close();
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Finished or failed, the task leaves the queue and the next one starts; the
						// lock keeps addTask from starting that one too.
						synchronized (DownloadUtil.this) {
							removeTast(taskInfo);
							for(DownloadListener listener : listeners){
								listener.onChange(taskInfo.song_id,-2);
							}
							if(infos.size() > 0)
								download(infos.get(0));
						}
					}
				}.start();
			}

			@Override
			public void onFail(String error_info, int responseCode) {
				// A failed address request ends the task the same way as the error code above.
				removeTast(taskInfo);
				for(DownloadListener listener : listeners){
					listener.onChange(taskInfo.song_id,-2);
				}
				if(infos.size() > 0)
					download(infos.get(0));
			}
		}, 0, "UTF-8");
	}
	
	public interface DownloadListener{
		public void onChange(String song_id,int schedule);
	}
}
