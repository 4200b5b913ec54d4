/*
 * Serialized by the API client's Gson with the UPPER_CAMEL_CASE policy, so the fields go out as
 * UploadClient, Filename, Title, Comment, Type and Data.
 */
package net.aldaro.indoorcyclingworkout.trainingpeaks;

/**
 * The body of a file upload; data is the file in Base64.
 */
public class TrainingPeaksUploadRequest {
	private String uploadClient;
	private String filename;
	private String title;
	private String comment;
	private String type;
	private String data;

	public TrainingPeaksUploadRequest(String uploadClient, String filename, String title, String comment, String type, String data) {
		this.uploadClient = uploadClient;
		this.filename = filename;
		this.title = title;
		this.comment = comment;
		this.type = type;
		this.data = data;
	}
}
