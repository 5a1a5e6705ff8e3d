/*
 * Calls sendResult once with a sample successful result for experiment 1, using
 * database.properties.
 */
package storage;

public class test_storage {

	public static void main(String[] args) {
				
		ResultStorage res = new ResultStorage();
		res.setExpIdGrails(1);
		res.setPhase("3");
		res.setSuccess(true);
		res.setResult("result");
		
		StorageManagerDSLab smg = new StorageManagerDSLab();
		smg.sendResult("id_user", "resultSummary", res);

	}

}
