/*
 * Connects to an SFTP server with password login and known-hosts checking, then walks a remote
 * directory tree depth-first and copies each file either into a mirrored local directory or into
 * streams handed out by an IOutStream callback. The constructor opens the session and channel.
 * start sets the root and destination, runs the recursive walk, then disconnects. JSch progress
 * events reach an optional IMonitor through an adapter field, and file and directory counts build
 * up in fields that start prints at the end.
 */
package cn.zaltaren.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * 通过 SFTP 递归下载服务器目录到本地目录或自定义输出流
 **/
public class SFtpDowner
{ 
	/**
	 * Maps each destination path to a stream; a null return skips that file, and a returned stream
	 * is closed after its transfer.
	 */
	@FunctionalInterface
	public interface  IOutStream  {
		OutputStream getOutputStream(String dstPath) throws IOException;
	}

	public  interface IMonitor {
		/**
		 * 传输工作开始触发事件
		 * @param op  本地到远程为SftpProgressMonitor.PUT, 远程到本地为SftpProgressMonitor.GET 
		 * @param src 欲下载文件全路径
		 * @param dest  保存文件全路径
		 * @param length 下载文件的大小
		 */
		void begin(int op, String src, String dest, long length);
		void end();
		/**
		 * 返回false此方法被调用后，会中断文件的传输。
		 */
		boolean count(long count);
	}
	
	/**
	 * Connects at once; a failed connection surfaces as IllegalStateException.
	 */
	public SFtpDowner(String host,int port,String user,String pass) 
	{  
		init(host, port, user, pass);   
	}  
	
	public SFtpDowner(String host,int port,String user,String pass,IOutStream destOutStream,IMonitor monitor) 
	{  
		//创建sftp通信通道 
		init(host, port, user, pass);  
		// These are set only after connecting, so a null stream leaves plain local-file mode.
		this.monitor=monitor;
		this.destOutStream=destOutStream;
	} 
	
	public void setDestOutStream(IOutStream destOutStream) {
		this.destOutStream = destOutStream;
	}
	/**
	 * Placeholders only; start overwrites both before any download.
	 */
	private String savePath="/Users/someuser/tmp";
	private String sourceRoot="/mnt/sdb/WWW";
	private ChannelSftp sftp=null; 
	private Channel channel =null;
	private Session sshSession=null;
	/**
	 * Nothing resets these, so they are running totals across all start calls.
	 */
	private int dirCount=0;
	private int fileCount=0;
	private IMonitor monitor;
	private IOutStream destOutStream;
 
	public void setMonitor(IMonitor monitor) {
		this.monitor = monitor;
	}
	/**
	 * Adapter that forwards JSch progress to whichever monitor is current when each event fires.
	 */
	private SftpProgressMonitor pMonitor=new SftpProgressMonitor(){

		@Override
		public void init(int op, String src, String dest, long max) {
			if(SFtpDowner.this.monitor!=null)
				SFtpDowner.this.monitor.begin(op, src, dest, max);
		}

		@Override
		public void end() {
			if(SFtpDowner.this.monitor!=null)
				SFtpDowner.this.monitor.end();
		}
 
		@Override
		public boolean count(long count) {
			if(SFtpDowner.this.monitor!=null) 
				return SFtpDowner.this.monitor.count(count);
			// With no monitor the transfer never aborts.
			return true;
		}
		
	};
	

	/**
	 * 递归下载文件
	 * @param src 服务器上源文件目录
	 */
	private void down(String src)
	{ 
		System.err.println("准备下载目录:"+src);
		try { 
		    //列出服务器指定的目录下的所有文件
			Vector<ChannelSftp.LsEntry> vector=sftp.ls(src); 
			// The listing includes "." and "..", which must be skipped or the recursion would
			// revisit the same directory forever.
			for(ChannelSftp.LsEntry entry:vector)
			{
				String filename=entry.getFilename(); 
				//忽略上级目录和当前目录
				if(".".equals(filename) || "..".equals(filename)) continue;
				//如果是目录递归下载目录
				if(entry.getAttrs().isDir())
				{
					dirCount++;
					// Remote paths are joined with "/" whatever the local separator is.
					down(src+"/"+filename);
				}
				else 
				{ 
					fileCount++;
					//下载文件
					down(src,entry.getFilename());
				} 
			}
		} catch (SftpException e) {
			// A failed listing skips only this directory; the caller's loop continues with its
			// siblings.
			e.printStackTrace();
		}  
	} 
	/**
	 * 下载文件
	 * @param srcPath 服务器上文件所在目录
	 * @param srcFileName 文件名
	 */
	private void down(String srcPath,String srcFileName)
	{
		String src = srcPath+"/"+srcFileName;
		System.err.println("准备下载文件:"+src);
		try {  
		    //创建保存目录
			String dstPath=savePath+srcPath.substring(sourceRoot.length());
			String dst=dstPath + File.separator + srcFileName;
			if(destOutStream==null )
			{
				File file=new File(dstPath);
				// Creates every missing parent, so nested directories need no earlier step.
				if(!file.exists()) file.mkdirs();
				sftp.get(src, dst,pMonitor);
			} else   {
				OutputStream outputStream=destOutStream.getOutputStream(dst);
				// Try-with-resources on the existing variable closes the stream even when get
				// throws.
				if(outputStream!=null) try(outputStream){ sftp.get(src, outputStream, pMonitor); }
			}
			
		} catch (SftpException|IOException e) {
			// A failed file is reported and the walk moves on.
			e.printStackTrace();
			System.err.println("下载文件出错:"+src);
		}
	}
	
	/**
	 * 关闭Sftp连接
	 */
	private void close()
	{	
		sshSession.disconnect(); 
		channel.disconnect();
		sftp.disconnect(); 
	}
	
	/**
	 * With StrictHostKeyChecking "yes", the host must already be in known_hosts; a connection error
	 * disconnects the session and is thrown from the constructor.
	 */
	private void init(String host,int port,String user,String pass)
	{ 
		try {
			JSch jsch = new JSch(); 
			// Host keys are read from the running user's ~/.ssh/known_hosts.
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
			sshSession = jsch.getSession(user, host, port);
			sshSession.setPassword(pass);
			sshSession.setConfig("StrictHostKeyChecking", "yes"); 
			sshSession.connect();
			channel = sshSession.openChannel("sftp"); 
			channel.connect();			
			sftp=(ChannelSftp)channel;
		} catch (JSchException e) {
			if(sshSession!=null) sshSession.disconnect();
			throw new IllegalStateException("连接服务器失败:"+host+":"+port, e);
		} 
	}
	
	
	public void start(String root,String dst)
	{
		start(root, dst, null, null);
	}
	
	public void start(String root,String dst,IOutStream stream)
	{
		start(root, dst, stream, null);
	}
	
	public void start(String root,String dst,IMonitor imonitor)
	{
		start(root, dst, null, imonitor);
	}
	

	
	/**
	 * A null stream or monitor keeps the one set by the constructor or setters.
	 */
	public void start(String root,String dst,IOutStream stream,IMonitor imonitor)
	{
		this.sourceRoot=root; 
		this.savePath=dst;  
		if(stream!=null) this.destOutStream=stream;
		if(imonitor!=null) this.monitor=imonitor;
		// down catches SFTP and I/O errors itself, so close is reached after a partial walk too.
		down(root);
		close();
		System.out.println("下载根目录:"+root+"完成,文件数量:"+fileCount+",目录数量:"+dirCount);
	}
	
	
	public static void main(String[] args) {
		String host=System.getProperty("sftp.host","192.168.0.180");
		String user=System.getProperty("sftp.user","root");
		String pass =System.getProperty("sftp.pass","<password>");
		String root =System.getProperty("sftp.root","/home/WWW");
		String dst=System.getProperty("sftp.dst","/Users/someuser/tmp");
		// Integer.getInteger reads the system property sftp.port, falling back to 22.
		int port =Integer.getInteger("sftp.port",22);
		
		SFtpDowner downer = new SFtpDowner(host, port, user, pass);
		// Every destination path is built with File.separator, so p is never negative; the
		// callback makes the parent directory, then opens the file.
		downer.setDestOutStream(n->{
			int p=n.lastIndexOf(File.separator);
			String d=n.substring(0,p);
			File file=new File(d);
			if(!file.exists()) file.mkdirs();
			return new FileOutputStream(n);
		});
	
		
		downer.start(root, dst);
 	}

}
