/*
 * Uploads a filing file as an attachment through PayloadServiceStub to the address held in the
 * static serviceURL. That address is shared by all instances and stays null until
 * setPayloadAddress is called, so that call must come first.
 */
package com.galsavik.DiscloseClient.model;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

public class PayloadProxy2 {
    public static String serviceURL = null;

    public static void setPayloadAddress(String payloadAddressPortoURL) {
    	if (payloadAddressPortoURL.startsWith("http://")) payloadAddressPortoURL = payloadAddressPortoURL.replaceFirst("http://", "https://") ;
    	if (!payloadAddressPortoURL.startsWith("https://")) payloadAddressPortoURL = "https://" + payloadAddressPortoURL ;
    	if (! payloadAddressPortoURL.endsWith("/DiscloseWebService/services/Payload")) payloadAddressPortoURL += "/DiscloseWebService/services/Payload" ;
    	serviceURL = payloadAddressPortoURL;
    }

    /**
     * Builds a new stub for each call. The file argument is a file path, not the content; it is
     * attached through a FileDataSource.
     */
    public String uploadFiling(java.lang.String test, java.lang.String agencyid, java.lang.String filerid, java.lang.String password, java.lang.String fax, java.lang.String supid, java.lang.String email, String file) throws java.rmi.RemoteException {
    	
    	// create a stub based on the endpoint URL
    	PayloadServiceStub stub = new PayloadServiceStub(serviceURL);
    	
    	// create the web service function stub
        PayloadServiceStub.UploadFiling request = new PayloadServiceStub.UploadFiling();

    	// populate the the parameters
        request.setTest(test);
        request.setAgencyid(agencyid);
        request.setFilerid(filerid);
        request.setPassword(password);
        request.setFax(fax);
        request.setSupid(supid);
        request.setEmail(email);
    	
        // attach the filing
    	DataHandler d = new DataHandler(new FileDataSource(file));
    	request.setFile(d);
    	// execute
    	PayloadServiceStub.UploadFilingResponse response = stub.uploadFiling(request);
    	
    	// return
    	return response.getUploadFilingReturn();
    }

}
