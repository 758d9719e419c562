/*
 * A plain holder filled in one step. The caller passes length rather than having it measured here,
 * so the caller keeps it equal to image_base64's length.
 */
package com.obnevia.yatravel;

/**
 * One photo upload for a place: the file name, the Base64 PNG and the length of that text.
 */
public class FileBean {
	public int node_id;
	public String file_name;
	public String image_base64;
	public int length;

	public FileBean(int nodeId, String fileName, String base64Image, int length) {
		this.node_id = nodeId;
		this.file_name = fileName;
		this.image_base64 = base64Image;
		this.length = length;
	}
}
