/*
 * Reads and rewrites the attributes of the Resource element named sld in conf/server.xml, which it
 * locates from the class path root. updateAccount encrypts username and password in place through
 * the shared JdpaCipherImpl. decryptForInstall, run by main, turns them back into plain text, and
 * getURL returns the url attribute. Modified documents are written back over the same file by
 * writeXML, and errors end the JVM through System.exit instead of being returned.
 */
package com.sap.businessone.sld.tool;

import com.sap.businessone.sld.cipher.dpapi.JdpaCipherImpl;
import com.sap.businessone.sld.cipher.exception.CipherException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ParseXML {

	/**
	 * builder is reassigned at the start of each method that parses, so it carries no state from
	 * one call to the next.
	 */
	private DocumentBuilderFactory factory = DocumentBuilderFactory
			.newInstance();
	private DocumentBuilder builder = null;
	/**
	 * The process-wide cipher singleton, whose protector uses the machine-level store.
	 */
	private JdpaCipherImpl ep = JdpaCipherImpl.getInstance();

	/**
	 * try to encrypt the username and password of the "sld" Resource in
	 * conf/server.xml, found relative to the class path.
	 * if error occur, the system will be shutdown and error code will be returned as follows 
	 * 1  dom modify or document error;
	 * 2  dom write error;
	 * @param username
	 * @param password
	 */

	private void updateAccount(String username, String password) {

		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		try {

			// The one-argument decode uses the platform charset and turns escapes such as %20 back
			// into spaces.
			String url = java.net.URLDecoder.decode(getClass().getResource("/")
					.getPath());

			String filename;

			try {
				// Keeps everything before the last "lib" and appends conf/server.xml, so
				// /srv/tomcat/lib/ gives /srv/tomcat/conf/server.xml. If "lib" is absent,
				// lastIndexOf returns -1, substring throws, and the fallback cuts at the fixed
				// Tomcat directory name instead.
				filename = url.toString().substring(0,
						url.toString().lastIndexOf("lib"))
						+ "conf" + "/" + "server" + ".xml";
			} catch (Exception e) {
				// tomcat dir $DIR/apache-tomcat-6.0.35/lib/$jarfile
				filename = url.toString().substring(
						0,
						url.toString().lastIndexOf("apache-tomcat-6.0.35"))
						+ "apache-tomcat-6.0.35" + "/" + "conf" + "/" + "server" + ".xml";
			}

			Document document = builder.parse(new File(filename));
			NodeList list = document.getElementsByTagName("Resource");
			NamedNodeMap map = null;
			// Every Resource is checked and the last one named sld wins; an element without a name
			// attribute makes getNamedItem return null and the chained call throw.
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i).getAttributes().getNamedItem("name")
						.getNodeValue().equals("sld")) {
					map = list.item(i).getAttributes();
				}
			}

			// If no sld Resource exists, map is still null and this loop throws; any attribute
			// other than username and password is written back unchanged.
			for (int i = 0; i < map.getLength(); i++) {
				if (map.item(i).getNodeName().toString().equals("username")) {
					try {
						map.item(i).setNodeValue(ep.encrypt(username));
					} catch (org.w3c.dom.DOMException e) {
						// Exiting here with code 1 means writeXML is never reached, so the file is
						// not rewritten with only one of the two values changed.
						System.exit(1);
					} catch (CipherException e) {
						System.exit(1);
					}
				}
				if (map.item(i).getNodeName().toString().equals("password")) {
					try {
						map.item(i).setNodeValue(ep.encrypt(password));
					} catch (org.w3c.dom.DOMException e) {
						System.exit(1);
					} catch (CipherException e) {
						System.exit(1);
					}
				}

			}
			// Writing happens only after both attributes are replaced, and it overwrites the file
			// that was just parsed.
			writeXML(document, filename);
		} catch (SAXException e) {
			System.exit(1);
		} catch (IOException e) {
			System.exit(1);
		}

	}

	/**
	 * write document data to a xml file
	 * 
	 * @param document
	 */
	private void writeXML(Document document, String filename) {
		try {

			builder = factory.newDocumentBuilder();
			document.normalize();
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			// ENCODING sets the declared encoding of the output, and INDENT asks the transformer
			// to add line breaks.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(document);
			PrintWriter pw = new PrintWriter(new FileOutputStream(filename));
			StreamResult result = new StreamResult(pw);
			transformer.transform(source, result);
			pw.close();
		} catch (Exception e) {
			// Any failure while transforming or writing exits with code 2.
			System.exit(2);
		}
	}

	/**
	 * to get the url information
	 * 
	 * @return url information in xml file
	 */
	public String getURL() {

		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		try {

			String url = java.net.URLDecoder.decode(getClass().getResource("/")
					.getPath());
			String filename;

			try {
				filename = url.toString().substring(0,
						url.toString().lastIndexOf("lib"))
						+ "conf" + "/" + "server" + ".xml";
			} catch (Exception e) {
				// tomcat dir $DIR/apache-tomcat-6.0.35/lib/$jarfile
				filename = url.toString().substring(
						0,
						url.toString().lastIndexOf("apache-tomcat-6.0.35"))
						+ "apache-tomcat-6.0.35" + "/" + "conf" + "/" + "server" + ".xml";
			}

			Document document = builder.parse(new File(filename));
			NodeList list = document.getElementsByTagName("Resource");
			NamedNodeMap map = null;
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i).getAttributes().getNamedItem("name")
						.getNodeValue().equals("sld")) {
					map = list.item(i).getAttributes();
				}
			}

			// Returns the first url attribute of the chosen element; without one the loop ends and
			// null is returned.
			for (int i = 0; i < map.getLength(); i++) {
				if (map.item(i).getNodeName().toString().equals("url")) {
					return map.item(i).getNodeValue();
				}
			}

		} catch (SAXException e) {
			// Read failures here exit with code 3, apart from the update path's codes 1 and 2.
			System.exit(3);
		} catch (IOException e) {
			System.exit(3);
		}
		return null;
	}

	
	/**
	 * decrypt password and username when installed SLD 
	 */
	private void decryptForInstall() {

		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		try {

			String url = java.net.URLDecoder.decode(getClass().getResource("/")
					.getPath());
			String filename;

			try {
				filename = url.toString().substring(0,
						url.toString().lastIndexOf("lib"))
						+ "conf" + "/" + "server" + ".xml";
			} catch (Exception e) {
				// tomcat dir $DIR/apache-tomcat-6.0.35/lib/$jarfile
				filename = url.toString().substring(
						0,
						url.toString().lastIndexOf("apache-tomcat-6.0.35"))
						+ "apache-tomcat-6.0.35" + "/" + "conf" + "/" + "server" + ".xml";
			}

			Document document = builder.parse(new File(filename));
			NodeList list = document.getElementsByTagName("Resource");
			NamedNodeMap map = null;
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i).getAttributes().getNamedItem("name")
						.getNodeValue().equals("sld")) {
					map = list.item(i).getAttributes();
				}
			}

			// Each stored value is Base64-decoded and decrypted, which needs the same machine key
			// that encrypted it; otherwise CipherException exits with code 1.
			for (int i = 0; i < map.getLength(); i++) {
				if (map.item(i).getNodeName().toString().equals("username")) {
					try {
						String username = map.item(i).getNodeValue();
						map.item(i).setNodeValue(ep.decrypt(username));
					} catch (org.w3c.dom.DOMException e) {
						System.exit(1);
					} catch (CipherException e) {
						System.exit(1);
					}
				}
				if (map.item(i).getNodeName().toString().equals("password")) {
					try {
						String password = map.item(i).getNodeValue();
						map.item(i).setNodeValue(ep.decrypt(password));
					} catch (org.w3c.dom.DOMException e) {
						System.exit(1);
					} catch (CipherException e) {
						System.exit(1);
					}
				}

			}
			writeXML(document, filename);
		} catch (SAXException e) {
			System.exit(1);
		} catch (IOException e) {
			System.exit(1);
		}

	}

	/**********************************************
	 *public interfaces reserved and should keep the same
	 **********************************************/
	public static void encrypt(String username, String password) {
		// Each static entry point builds a fresh ParseXML, so no parser state carries over between
		// calls.
		new ParseXML().updateAccount(username, password);
	}

	public static String getJDBCURL() {
		return new ParseXML().getURL();
	}

	public static void main(String[]args)
	{
		new ParseXML().decryptForInstall();
	}
	
	

}
