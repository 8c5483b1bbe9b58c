/*
 * Local file helpers for the download code: creating files and directories, copying an input
 * stream into a file under a temporary name, taking the last path segment, and reading a whole
 * file into memory. write2SDFromInput builds on createSDDir and createSDFile. It leaves the stream
 * it is given open, so the caller must close it.
 */
package com.lanvevo.meijia.utils.file;

import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	private final static String TAG = FileUtils.class.getSimpleName();
	/**
	 * Buffer size of 4096 bytes for each read in write2SDFromInput.
	 */
	private static int FILESIZE = 4 * 1024;

	public static File createSDFile(String fileName) throws IOException {
		File file = new File(fileName);
		// createNewFile leaves an existing file untouched and throws IOException when the parent
		// directory is missing.
		file.createNewFile();
		return file;
	}

	public static File createSDDir(String dirName) {
		File dir = new File(dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static boolean isFileExist(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * Paths are joined by plain concatenation, so path must end with a separator. For example,
	 * path "/sdcard/p/" and fileName "a" write "/sdcard/p/a.temp", which is then renamed to
	 * "/sdcard/p/a". Any exception makes the result null.
	 */
	public static File write2SDFromInput(String path, String fileName, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			createSDDir(path);
			file = createSDFile(path + fileName + ".temp");
			output = new FileOutputStream(file);
			byte buffer[] = new byte[FILESIZE];
			while (true) {
				int temp = input.read(buffer);
				if (temp == -1) {
					break;
				}
				output.write(buffer, 0, temp);
			}
			output.flush();
			file.renameTo(new File(path + fileName));
			file = new File(path + fileName);
		} catch (Exception e) {
			Log.e(TAG, "save file error,path=" + path + ",fileName=" + fileName, e);
			file = null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					Log.e(TAG, "close output error", e);
				}
			}
		}
		return file;
	}

	public static String parseFileName(String filePath) {
	    String fileName = null;
        if (!StringUtils.isEmpty(filePath)) {
            // For "a/b.jpg", lastIndex is 1 and the result is "b.jpg". With no slash, lastIndex is
            // -1 and the whole string is returned.
            int lastIndex = filePath.lastIndexOf("/");
            fileName = filePath.substring(lastIndex + 1);
        }
	    return fileName;
	}
	/**
	 * Returns null for a null file or when reading fails. Otherwise it returns the whole content,
	 * copied in 1000-byte chunks.
	 */
	public static byte[] getBytesFromFile(File f) {
		byte[] data = null;
		if (f == null) {
			return data;
		}
		InputStream stream = null;
		ByteArrayOutputStream out = null;
		try {
			stream = new FileInputStream(f);
			out = new ByteArrayOutputStream(1000);
			byte[] b = new byte[1000];
			int nRead = 0;
			while ((nRead = stream.read(b)) != -1) {
				out.write(b, 0, nRead);
			}
			data = out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "", e);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		return data;
	}
}
