/*
 * Loads native libraries named by a subclass constructor. Each name is first tried on the JVM
 * library path. Failing that, it is extracted as a .dll from the META-INF/dll/x86 or x64 class
 * path resource, chosen by the JVM data model, into the class path root directory and loaded from
 * that file. A file that already exists there is reused, so extraction happens once.
 */
package com.sap.businessone.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Properties;

/**
 * 
 *
 * This class implements loads DLL files for java.<br/>
 */
public class LoadLibrary {
	
	private static final String LIB_BIN_X86 = "META-INF/dll/x86/";
	private static final String LIB_BIN_X64 = "META-INF/dll/x64/";

	private static String def_sys_bit = "32";

	public LoadLibrary() {

	}

	/**
	 * Names load in array order; a failure on one name propagates out of the constructor and the
	 * remaining names are never tried.
	 */
	protected LoadLibrary(String[] dllArray) {
		for (String name : dllArray) {
			load(name);
		}
	}

	@SuppressWarnings("deprecation")
	private void load(String name) {
		try {
			System.loadLibrary(name);
		} catch (UnsatisfiedLinkError e) {
		    // Fall back to the DLL packaged with the classes
		    loadLib(name);
		}
	}

	private void loadLib(String name){
		String directory = LIB_BIN_X86;

		// The suffix is added only for the extracted file; System.loadLibrary above gets the bare
		// name, so jdpapi-1.0 becomes jdpapi-1.0.dll here.
		name = name + ".dll";
		
		try {
			String sysbit = getSystemBit();
			if (sysbit.trim().equals("64")) {
				directory = LIB_BIN_X64;
			}

			String classPath = getClassPath();
			String filePath = classPath + directory + name;

			// Extract the DLL only if it is not there yet.
			File file = new File(filePath);
			if (!file.exists()) {
				InputStream is = getClass().getResourceAsStream(
						"/" + directory + name);
				FileOutputStream out = null;
				// done stays false on any read or write failure, so the partial file is closed and
				// deleted; otherwise the exists() check would skip extraction next time and load a
				// truncated DLL.
				boolean done = false;
				try {
					out = new FileOutputStream(filePath);

					byte[] b = new byte[1024];
					int n;
					while ((n = is.read(b)) > 0) {
						out.write(b, 0, n);
					}
					out.close();
					done = true;
				} finally {
					if (!done) {
						if (out != null) {
							try {
								out.close();
							} catch (Exception ignored) {
							}
						}
						file.delete();
					}
					if (is != null) {
						is.close();
					}
				}
			}

			System.load(filePath);
		} catch (Exception e) {
		    throw new RuntimeException("Failed to load required DLL", e);
		}
	}

	private String getClassPath() {
		URL url = this.getClass().getResource("/");
		String strURL = url.getFile().toString();
		try {
			// Turns escapes such as %20 back into spaces so the directory maps to a real file.
			strURL = URLDecoder.decode(strURL, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return strURL;
	}
	private String getSystemBit() {

		Properties props = System.getProperties();
		String key;
		for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {

			key = (String) iter.next();

			// If the property is absent, the static default "32" (or a value kept from an earlier
			// call) is returned, which selects the x86 folder.
			if (key.equals("sun.arch.data.model")) {
				def_sys_bit = (String) props.get(key);
				break;
			}

		}

		return def_sys_bit;

	}
}
