/*
 * Wraps a commons-fileupload FileItem for actions: reports its field, content type, size and a
 * bare file name, and gives access to its bytes, stream and temporary disk location, deleting it
 * and writing it to a destination file.
 */
package com.garvitor.sweb.mvc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * 上传文件类.
 */
public class UploadFile {
	private FileItem item;

	public UploadFile(FileItem item) {
		this.item = item;
	}

	public String getFieldName() {
		return item.getFieldName();
	}

	public String getContentType() {
		return item.getContentType();
	}

	/**
	 * Keeps what follows the last backslash, or failing that the last slash, so C:\docs\a.txt and
	 * /home/u/a.txt both give a.txt; a null name stays null.
	 */
	public String getFileName() {
		//item.getName()返回的是完整路径，需要处理一下，在window和linux系统下都可以用
		String filename = item.getName();
		if (filename!=null) {
			int pos = filename.lastIndexOf('\\');
			if (pos<0) pos = filename.lastIndexOf('/');
			if (pos>=0) filename = filename.substring(pos+1);
		}

		return filename;
	}

	public long getFileSize() {
		return item.getSize();
	}

	/**
	 * Only disk-backed items have a store location; any other kind of item gives null.
	 */
	public String getTempLocation() throws IOException {
		if (item instanceof DiskFileItem) {
			DiskFileItem diskFileItem = (DiskFileItem) item;
			return diskFileItem.getStoreLocation().getCanonicalPath();
		} else {
			return null;
		}
	}

	public InputStream getInputStream() throws IOException {
		return item.getInputStream();
	}

	public byte[] getFileData() {
		return item.get();
	}

	public void delete() {
		item.delete();
	}

	public void moveTo(String filename) throws Exception {
		moveTo(new File(filename));
	}

	public void moveTo(File file) throws Exception {
		item.write(file);
	}

	/**
	 * An IOException while resolving the temp location is ignored so toString always completes,
	 * printing null for that field.
	 */
	@Override
	public String toString() {
		String tmpLocation = null;
		try {
			tmpLocation = getTempLocation();
		} catch (IOException e) {
		}

		StringBuilder sb = new StringBuilder();
		sb.append("filename=").append(getFileName());
		sb.append(" filesize=").append(getFileSize());
		sb.append(" fieldname=").append(getFieldName());
		sb.append(" contentType=").append(getContentType());
		sb.append(" tempLocation=").append(tmpLocation);

		return sb.toString();
	}
}
