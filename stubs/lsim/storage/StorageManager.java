/*
 * Declares two calls: starting an application by reference, and sending one result with its id and
 * summary.
 */
package lsim.storage;

import lsim.application.ApplicationManager;

/**
 * Stand-in for the host framework's storage manager interface, with only the members that the storage managers override.
 */
public interface StorageManager {

	ApplicationManager startApplication(String ref);

	void sendResult(String id, String resultSummary, Object result);
}
