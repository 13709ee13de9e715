/*
 * Creates temporary files in a kdtemp folder under the system temp directory, or in that directory
 * itself if the folder can't be made. The static block runs once at class load and empties an
 * existing folder; each created file is marked for deletion when the JVM exits.
 */
package kd.bos.algo.olap.util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * use system tmp dir;
 * 
 */
public class FileUtil {
	private static Logger log = Logger.getLogger(FileUtil.class);
	private static String dir;
	static {
		String tmpDir = System.getProperty("java.io.tmpdir");
		dir = tmpDir + File.separator + "kdtemp";
		File f = new File(dir);
		if (!f.exists()){
			if(!f.mkdir()){
				log.error("Can't make temp directory. ");
				dir = tmpDir;
			}
		}else{
			// Delete results are ignored, and subfolders that still hold files are left in place.
			File[] files = f.listFiles();
			for(int i=0;i<files.length;i++)
				files[i].delete();
		}
	}
	
	public static String getTempFileName() {
		long time = System.currentTimeMillis();
		// Names come from the current millisecond, so two calls within one millisecond return the
		// same name.
		return "olap" + time;
	}
	
	public static File createSystemTempFile(String prefix,String suffix) throws IOException {
		return createKingdeeTempFile(prefix,suffix);
	}
	
	public static File createKingdeeTempFile(String prefix,String suffix) throws IOException {
		File file = null;
		int i = 0;
		IOException ioe = null;
		do{
			try {
				file = File.createTempFile(prefix, suffix, new File(dir));
			} catch (IOException e) {
				ioe = e;
				log.warn("Fail when create Kingdee Temp File:"+e.getMessage());
				log.warn("\nThis is the "+(i+1)+" time,try again.");
			}
		}while((file == null)&&(i++<5));	
		// When every attempt failed, the last IOException is rethrown.
		if((file == null)&&(ioe != null))
			throw ioe;
		if(file != null){
			file.deleteOnExit();
			return file;
		}else{
			throw new IOException("Fail when create Kingdee Temp File");
		}
	}
}
