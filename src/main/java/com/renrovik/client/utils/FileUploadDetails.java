package com.renrovik.client.utils;

/**
 * Holds the File Details which will be uploaded and metadata prior to uploading
 */
public class FileUploadDetails {

	/**
	 * All values are kept as strings, the size included. Nothing is parsed or checked, so a null
	 * or non-numeric size is stored and returned as given.
	 */
	private String fileSize;
	private String fileMime;
	private String fileName;
	private String fileUrl;

	/**
	 * Create the details object with required information
	 * 
	 * @param fileSize
	 *            the fileSize of the file in bytes
	 * @param fileMime
	 *            the MIME type of the file
	 * @param fileName
	 *            Name of the file which will be uploaded
	 * @param fileUrl
	 *            URL pointing to the file
	 */
	public FileUploadDetails(String fileSize, String fileMime, String fileName, String fileUrl) {
		this.fileMime = fileMime;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileUrl = fileUrl;
	}

	/**
	 * @return the fileSize in bytes
	 */
	public String getFileSize() {
		return fileSize;
	}

	/**
	 * @return the fileMime
	 */
	public String getFileMime() {
		return fileMime;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return the fileUrl pointing to the file
	 */
	public String getFileUrl() {
		return fileUrl;
	}
}
