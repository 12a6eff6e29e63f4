package MSS;

import java.io.IOException;
import java.util.Vector;

import org.apache.soap.Envelope;
import org.apache.soap.rpc.SOAPContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessagingServer {
	//
	// Receives the vehicles envelope and writes the modified jeeps back into the response
	//
	public void vehiclesSOAP(Envelope env, SOAPContext request, SOAPContext response)
		throws IOException, javax.mail.MessagingException {
		System.out.println(".... inside MessagingServer's vehiclesSOAP method");
		// First locate the first body entry
		Vector bodyEntries = env.getBody().getBodyEntries();
		// An empty body makes next() throw NoSuchElementException.
		Element firstEntry = (Element)bodyEntries.iterator().next();
		System.out.println(firstEntry.getTagName() + ".... first body entry extracted out of SOAP");

		// Then find its children
		NodeList nl = firstEntry.getElementsByTagName("jeeps");
		// A missing jeeps element leaves jeeps null, so the next line throws.
		Element jeeps = (Element)nl.item(0);
      	NodeList carsList = jeeps.getElementsByTagName("jeep");

      	// With zero jeep elements the loop never runs and no root part is set on the response.
      	int jeepCount = carsList.getLength();
		for (int jeepIndex = 0; jeepIndex < jeepCount; jeepIndex++) {
			// Every jeep needs a user attribute, or getAttributeNode returns null.
			Element car = (Element)carsList.item(jeepIndex);
			//
			// Read the jeep's attributes straight from the DOM element:

			System.out.println("Printing jeep colour from within DOM: " + car.getAttribute("colour"));

			// Then change the "user" attribute:

			(car.getAttributeNode("user")).setValue("military");
			System.out.println("Jeep 'user' changed - check that in the response");

			// Replace the body entries in the envelope with the jeeps element
			bodyEntries.clear();
			bodyEntries.add(jeeps);

			// Then set the marshalled envelope as the response's root part
			java.io.StringWriter sw = new java.io.StringWriter();
			env.marshall(sw, null);
			// Each pass re-marshals the whole envelope, so the root part left in the response
			// reflects the state after the last jeep.
			response.setRootPart(sw.toString(), "text/xml");
      	}
	}
}
