package net.aldaro.indoorcyclingworkout.trainingpeaks;

public class TrainingPeaksUploadResponse {
}
