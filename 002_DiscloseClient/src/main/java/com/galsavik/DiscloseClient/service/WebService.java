package com.galsavik.DiscloseClient.service;

import com.sun.xml.messaging.saaj.SOAPExceptionImpl;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import javax.xml.bind.DatatypeConverter;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.json.JSONObject;

/**
 * <b>Description:</b> Creates a SOAP request via a SOAP message, and prepares the SOAP envelope to send the request to
 * the web service host.
 */
public class WebService {
    private void createSoapEnvelope(SOAPMessage soapMessage, String test, String agencyid, String filerid, String password, String fax, String supid, String email1, String email2, String webserviceHost, String byteFileName) throws SOAPException, IOException {

        // prepares the upload data pieces for the body of the SOAP request

        SOAPPart soapPart = soapMessage.getSOAPPart();

        // SOAP Envelope
        String myNamespace = "ser";
        String myNamespaceURI = "http://service.webload.efo.fec.gov/";

        SOAPEnvelope envelope = soapPart.getEnvelope();
        envelope.addNamespaceDeclaration(myNamespace, myNamespaceURI);

        /*
        Constructed SOAP Request Message:
        <SOAP-ENV:Envelope
        xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/"
        xmlns:ser="http://service.webload.efo.fec.gov/">
        <SOAP-ENV:Body>
        <ser:upload>

        <arg0>...</arg0>
        <arg1>...</arg1>
        </ser:upload>
        </SOAP-ENV:Body>
        </SOAP-ENV:Envelope>
        */

        // SOAP Body
        SOAPBody soapBody = envelope.getBody();
        // The ser prefix resolves only because it was declared on the envelope above; adding this
        // element before that declaration would fail.
        SOAPElement soapBodyElem = soapBody.addChildElement("upload", myNamespace);
        // arg0 and arg1 are added with no prefix, so they carry no namespace, unlike upload.
        SOAPElement soapBodyElem1 = soapBodyElem.addChildElement("arg0");

        // All of the parts of the JSON header that contain the data regarding the filing being sent to the EFO.
        String apiKey = "YOUR_API_KEY";
        // Any host containing "test" anywhere selects the test key. A null host keeps the default
        // key, but uploadFiling already fails on trim() before reaching here.
        if (webserviceHost != null && webserviceHost.contains("test")) {
            apiKey = "YOUR_TEST_API_KEY";
        }

        // org.json drops a key whose value is null, so a null email1 or email2 is left out of the
        // header instead of being sent as null.
        String jsonString = new JSONObject()
                .put("committee_id", filerid)
                .put("password", password)
                .put("api_key", apiKey)
                .put("email_1", email1)
                .put("email_2", email2)
                .put("agency_id", agencyid)
                .put("amendment_id", supid)
                .put("wait", true)
                .toString();

        soapBodyElem1.addTextNode(jsonString);
        SOAPElement soapBodyElem2 = soapBodyElem.addChildElement("arg1");
        // The whole file is read into memory and Base64 grows it by about 4/3; for example, 300 KB
        // becomes 400 KB of text. A missing file throws IOException, and uploadFiling returns its
        // message.
        String base64 = DatatypeConverter.printBase64Binary(Files.readAllBytes(Paths.get(byteFileName)));
        soapBodyElem2.addTextNode(base64);
    }

    /**
     * Uploads a filing to the web service host and returns its response.
     *
     * @param test            Not used when building the request.
     * @param agencyid        The agency id sent in the JSON header.
     * @param filerid         The committee id of the filer.
     * @param password        The password of the API user.
     * @param fax             Not used when building the request.
     * @param supid           The amendment id sent in the JSON header.
     * @param email1          Can be null.  The first e-mail address sent in the JSON header.
     * @param email2          Can be null.  The second e-mail address sent in the JSON header.
     * @param webserviceHost  The host to which the SOAP requests are sent.
     * @param byteFileName    Path of the file whose contents are sent Base64-encoded.
     * @return returnResponse - The response from the EFO regarding the sent request, or an error message.
     */

    public String uploadFiling(String test, String agencyid, String filerid, String password, String fax, String supid, String email1, String email2, String webserviceHost, String byteFileName) {
        String returnResponse = "";
        try {

            // SOAP Endpoint URL
            String soapEndpointUrl = new StringBuilder("https://").append(webserviceHost.trim()).append("/webload/services/upload").toString();

			/*
             * Send SOAP Message via HTTPS
			 */

            SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
            SOAPConnection soapConnection = soapConnectionFactory.createConnection();

            // Send SOAP Message to SOAP Server
            SOAPMessage soapResponse = soapConnection.call(createSOAPRequest(test, agencyid, filerid, password, fax, supid, email1, email2, webserviceHost, byteFileName), soapEndpointUrl);

            SOAPPart sp = soapResponse.getSOAPPart();
            SOAPEnvelope se = sp.getEnvelope();
            SOAPBody sb = se.getBody();
            // Only the text of the last child of the last body element is kept. An empty body
            // leaves "", which the JSONObject constructor rejects and the generic catch returns.
            Iterator it = sb.getChildElements();
            String responseBodyStr = "";
            SOAPBodyElement bodyElement = null;
            SOAPElement element2 = null;
            while (it.hasNext()) {
                bodyElement = (SOAPBodyElement) it.next();
                Iterator it2 = bodyElement.getChildElements();
                while (it2.hasNext()) {
                    element2 = (SOAPElement) it2.next();
                    responseBodyStr = element2.getValue();
                }
            }
            JSONObject response = new JSONObject(responseBodyStr);
            // getString throws if status or message is absent. Status is matched ignoring case.
            if (response.getString("status").equalsIgnoreCase("ACCEPTED")) {
                returnResponse = response.getString("message");
            } else {
                // For example, this returns "REJECTED\nInvalid password".
                returnResponse = new StringBuilder(response.getString("status")).append("\n").append(response.getString("message")).toString();
            }
            soapConnection.close();
        } catch (ConnectException e) {
            // Success and failure both come back as plain strings, so callers cannot tell them
            // apart by type.
            return new StringBuilder("Cannot connect to web service host: ").append(webserviceHost).toString();
        } catch (SOAPExceptionImpl e) {
            return new StringBuilder("Cannot connect to web service host: ").append(webserviceHost).toString();
        } catch (Exception e) {
            // This may return null if the exception has no message.
            return e.getMessage();
        }
        return returnResponse;
    }

    /* --- Construct SOAP Request --- */
    private SOAPMessage createSOAPRequest(String test, String agencyid, String filerid, String password, String fax, String supid, String email1, String email2, String webserviceHost, String byteFileName) throws Exception {
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage(); // creates a new, blank SOAP message

        // prepares the blank soapMessage for the body of the request
        createSoapEnvelope(soapMessage, test, agencyid, filerid, password, fax, supid, email1, email2, webserviceHost, byteFileName);

        MimeHeaders headers = soapMessage.getMimeHeaders();

        // adds an empty soap action into the header
        headers.addHeader("SOAPAction", "");
        // This must run after the header change and before sending, so the message reflects the
        // added SOAPAction.
        soapMessage.saveChanges(); // updates the current soapMessage with the added headers


        return soapMessage;
    }
}
