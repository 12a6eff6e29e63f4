/*
 * Tests whether a login works by loading the SQL Server JDBC driver and opening, then closing, one
 * connection to the given URL. It returns false if the driver class is missing or the connection
 * throws SQLException. Being synchronized, concurrent checks run one at a time.
 */
package com.sap.businessone.sld.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBConnection {
	public static synchronized Boolean isConnectDB(String url,String username,String password){
		Boolean flag = false;
		String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        Connection conn;
		try {
			Class.forName(driverName);
		} catch (ClassNotFoundException e) {
			return false;
		}
		
		try {
			conn = DriverManager.getConnection(url, username, password);
			if (conn != null){
				flag = true;
				// The connection is only a connectivity check
				try {
					conn.close();
				} catch (SQLException ignored) {
				}
			}
			return flag;
		} catch (SQLException e) {
			return false;
		}
	}
}
