/*
 * Records an experiment result in a MySQL database and marks that experiment finished. sendResult
 * opens a connection through getConnection, inserts one row into the result table, updates the exp
 * row, and always ends by calling close. getConnection reads database.properties; when
 * getCurrentDatabase is "enabled" it first connects to the configured database to read another
 * database's address and credentials, then connects to that one instead. The connection, statement
 * and result set live in instance fields shared by all three methods, and close releases whichever
 * of them are set.
 */
package storage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import lsim.application.ApplicationManager;
import lsim.storage.StorageManager;

public class StorageManagerDSLab implements StorageManager{

	/**
	 * Hold the most recently opened resources so close can release them; getConnection and
	 * sendResult both overwrite them.
	 */
	private Connection connect = null;
	private Statement statement = null;
	private ResultSet resultSet = null;	
	
	@Override
	public ApplicationManager startApplication(String ref) {
		// No application manager is built here; callers always receive null.
		return null;
	}

	@Override
	public void sendResult(String id, String resultSummary, Object result) {
		try {
			connect = getConnection();
			statement = connect.createStatement();
			// The result argument must be a ResultStorage, otherwise each cast throws
			// ClassCastException.
			int exp_id = ((ResultStorage)result).getExpIdGrails();
			String phase = ((ResultStorage)result).getPhase();
			boolean success = ((ResultStorage)result).isSuccess();
			// The success flag is written into the SQL text as a literal rather than bound, e.g.
			// success false yields "values (?,?,?,?,?,FALSE, NOW());".
			String success_text = "TRUE";
			if(!success){
				success_text = "FALSE";
			}
			String result_text = (String) ((ResultStorage)result).getResult();
			
			// Single quotes are stripped from every text value before binding, so "it's" is stored
			// as "its".
			phase = phase.replace("'", "");
			result_text = result_text.replace("'", "");
			resultSummary = resultSummary.replace("'", "");
			
			String insert = "insert into result (exp_id,phase,result,result_summary,seq,success,result_date)" +
					"values (?,?,?,?,?,"+
					success_text+", NOW());";
			System.out.println("XIVATO QUERY INSERT RESULT: "+insert);
			
			// Text values are bound as parameters
			PreparedStatement insertStatement = connect.prepareStatement(insert);
			insertStatement.setInt(1, exp_id);
			insertStatement.setString(2, phase);
			insertStatement.setString(3, result_text);
			insertStatement.setString(4, resultSummary);
			// The seq column receives the experiment id as well.
			insertStatement.setInt(5, exp_id);
			insertStatement.execute();
			insertStatement.close();
			
			String update = "update exp set state = 'FINISHED' where id="+exp_id+";";
			System.out.println("XIVATO QUERY UPDATE EXP: "+update);
			
			statement.execute(update);
			
		} catch (SQLException e) {
			// SQL failures become unchecked exceptions; the finally block still closes the
			// resources.
			throw new RuntimeException(e);
		} finally {
		    close();
		}
	}
	
	

	private Connection getConnection() {

		String getCurrentDB;		//"enabled" to look up the current database.
		String host = null;
		String port = null;
		String database = null;
		String user = null;
		String pass = null;

		Properties prop = new Properties();

		// The file is resolved against the working directory; a missing file aborts with a
		// RuntimeException.
		try (InputStream is = new FileInputStream("database.properties")) {
			// load a properties file
			prop.load(is);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		getCurrentDB = prop.getProperty("getCurrentDatabase");
		host = prop.getProperty("host");
		port = prop.getProperty("port");
		database = prop.getProperty("database");
		user = prop.getProperty("user");
		pass = prop.getProperty("pass");
		
		
		try {	
			// A missing getCurrentDatabase property leaves this null, so equals throws
			// NullPointerException.
			if(getCurrentDB.equals("enabled")){		//If enabled, look up the current database through the default one
				// This will load the MySQL driver, each DB has its own driver
				Class.forName("com.mysql.jdbc.Driver");
				// Setup the connection with the DB
				this.connect = DriverManager.getConnection("jdbc:mysql://"+host+":"+port+"/" + database + "?" +
			            "user=" + user + "&password=" + pass);
							
				// Statements allow to issue SQL queries to the database
				statement = connect.createStatement();
				
				// Get the address from the current database.		
				String getCurrentDBQuery = "select ds.database_name, inet_ntoa(d.ip), d.port, u.user_name, u.password from currentDB c, databaseAddress d, user u, dslabDatabase ds where c.dslabDatabase_id = ds.id and ds.dbAddress_id=d.id and ds.user_id=u.id;";
				resultSet = statement.executeQuery(getCurrentDBQuery);
				
				String ip;
				String database_port;
				String database_name;
				String database_user;
				String database_pass;
				
				// With several rows the last one wins; with no rows the values from the properties
				// file are kept.
				while(resultSet.next()){
					ip = resultSet.getString("inet_ntoa(d.ip)");
					host = ip;
					// The port column is read as an int and turned back into text for the URL.
					database_port = Integer.toString(resultSet.getInt("d.port"));
					port = database_port;
					database_name = resultSet.getString("ds.database_name");
					database = database_name;
					database_user = resultSet.getString("u.user_name");
					user = database_user;
					database_pass = resultSet.getString("u.password");
					pass = database_pass;
				}
			}
			
			// Releases the lookup result set, statement and connection before the final connection
			// replaces this.connect.
			this.close();
			
			// This will load the MySQL driver, each DB has its own driver
			Class.forName("com.mysql.jdbc.Driver");
			// Setup the connection with the DB
			this.connect = DriverManager.getConnection("jdbc:mysql://"+host+":"+port+"/" + database + "?" +
		            "user=" + user + "&password=" + pass);			   
		
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// The returned connection is also the field, so sendResult's close shuts it.
		return connect;
	}


	/**
	 * Closes in reverse order of opening; a failure is printed, not thrown, and skips the
	 * remaining closes.
	 */
	private void close() {
		// Close the database with all the resources
		try {
		      if (resultSet != null) {
		    	  resultSet.close();
			  }
		      
		      if (statement != null) {
		        statement.close();
			  }
		      		  
		      if (connect != null) {
		        connect.close();
			  }
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
}
