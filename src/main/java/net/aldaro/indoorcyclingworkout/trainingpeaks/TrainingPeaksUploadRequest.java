package net.aldaro.indoorcyclingworkout.trainingpeaks;

public class TrainingPeaksUploadRequest {
	public TrainingPeaksUploadRequest(String uploadClient, String filename, String title, String comment, String type, String data) {
	}
}
