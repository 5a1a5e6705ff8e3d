/*
 * Holds one experiment's result as a plain bean that the storage manager reads, with the
 * experiment id, phase, success flag and any result object.
 */
package storage;

/**
 * One experiment's result, as sendResult stores it.
 */
public class ResultStorage {

	private int expIdGrails;
	private String phase;
	private boolean success;
	/**
	 * Typed as Object, so any value can be stored; the tests only pass a String.
	 */
	private Object result;

	public int getExpIdGrails() {
		return expIdGrails;
	}

	public void setExpIdGrails(int expIdGrails) {
		this.expIdGrails = expIdGrails;
	}

	public String getPhase() {
		return phase;
	}

	public void setPhase(String phase) {
		this.phase = phase;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
