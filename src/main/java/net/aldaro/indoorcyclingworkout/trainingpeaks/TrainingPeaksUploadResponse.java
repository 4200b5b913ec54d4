/*
 * Gson fills id from the answer's Id field through the API client's UPPER_CAMEL_CASE policy.
 */
package net.aldaro.indoorcyclingworkout.trainingpeaks;

/**
 * One workout that an upload made.
 */
public class TrainingPeaksUploadResponse {
	private long id;
}
