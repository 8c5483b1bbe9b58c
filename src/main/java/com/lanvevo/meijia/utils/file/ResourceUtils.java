/*
 * Fetches a photo resource by id into local storage unless a file named id, or id_thumbSize,
 * already exists under photoDir. Both methods build the download URL and pass it to
 * HttpClientGW.downFile.
 */
package com.lanvevo.meijia.utils.file;

import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.http.HttpClientGW;

public class ResourceUtils {

	public static void asyncDownloadResource(String accessToken, String id, String photoDir, String thumbSize, boolean direct) {
		if (!StringUtils.isEmpty(id)) {
			String fileName = id;
			if (!StringUtils.isEmpty(thumbSize)) {
				fileName = fileName + "_" + thumbSize;
			}
			boolean isExist = FileUtils.isFileExist(photoDir + fileName);
			if (!isExist) {
				String url = Constants.URL + "/resource/@me/" + id + "/download?thumb=" + thumbSize + "&token=" + accessToken;
				if (direct) {
					// With direct set, the file is fetched from the static URL by its local file
					// name. So id "42" with thumbSize "s" requests getStaticUrl() + "42_s".
					url = Constants.getStaticUrl() + fileName;
				}
				HttpClientGW.downFile(url, fileName, String.valueOf(Constants.FileType.PHOTO));
			}
		}
	}

	public static String syncDownloadResource(String accessToken, String id, String photoDir, String thumbSize, boolean direct) {
		String localPath = null;
		if (!StringUtils.isEmpty(id)) {
			String fileName = id;
			if (!StringUtils.isEmpty(thumbSize)) {
				fileName = fileName + "_" + thumbSize;
			}
			boolean isExist = FileUtils.isFileExist(photoDir + fileName);
			if (!isExist) {
				// A null thumbSize becomes an empty thumb parameter here.
				String url = Constants.URL + "/resource/@me/" + id + "/download?thumb=" + (thumbSize == null ? "" : thumbSize)
						+ "&token=" + accessToken;
				int response = HttpClientGW.downFile(url, fileName, String.valueOf(Constants.FileType.PHOTO));
				// Only a downFile result of 0 (new file written) yields a path. Both -1 and 1
				// leave localPath null.
				if (response == 0) {
					localPath = photoDir + fileName;
				}
			} else {
				localPath = photoDir + fileName;
			}
		}
		return localPath;
	}
}
