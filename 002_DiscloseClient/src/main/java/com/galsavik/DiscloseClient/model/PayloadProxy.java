/*
 * Wraps the Payload stub from PayloadServiceLocator and forwards getStatus and uploadFiling to it.
 * A given endpoint is pushed into the stub; without one, the stub's own default address is
 * recorded. Any call that finds no stub tries to create it again first.
 */
package com.galsavik.DiscloseClient.model;

public class PayloadProxy implements com.galsavik.DiscloseClient.model.Payload {
  private String _endpoint = null;
  private com.galsavik.DiscloseClient.model.Payload payload = null;
  
  public PayloadProxy() {
    _initPayloadProxy();
  }
  
  public PayloadProxy(String endpoint) {
    _endpoint = endpoint;
    _initPayloadProxy();
  }
  
  private void _initPayloadProxy() {
    try {
      // ServiceException is ignored and leaves payload null; if a later retry also fails,
      // getStatus and uploadFiling throw NullPointerException.
      payload = (new com.galsavik.DiscloseClient.model.PayloadServiceLocator()).getPayload();
      if (payload != null) {
        // A non-null _endpoint wins over the stub's default, so an address given to setEndpoint
        // before the stub existed is applied here.
        if (_endpoint != null)
          ((javax.xml.rpc.Stub)payload)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
        else
          _endpoint = (String)((javax.xml.rpc.Stub)payload)._getProperty("javax.xml.rpc.service.endpoint.address");
      }
      
    }
    catch (javax.xml.rpc.ServiceException serviceException) {}
  }
  
  public String getEndpoint() {
    return _endpoint;
  }
  
  public void setEndpoint(String endpoint) {
    _endpoint = endpoint;
    // Without a stub the value is only stored; it is applied when _initPayloadProxy runs.
    if (payload != null)
      ((javax.xml.rpc.Stub)payload)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    
  }
  
  public com.galsavik.DiscloseClient.model.Payload getPayload() {
    if (payload == null)
      _initPayloadProxy();
    return payload;
  }
  
  public java.lang.String getStatus() throws java.rmi.RemoteException{
    if (payload == null)
      _initPayloadProxy();
    return payload.getStatus();
  }
  
  public java.lang.String uploadFiling(java.lang.String test, java.lang.String agencyid, java.lang.String filerid, java.lang.String password, java.lang.String fax, java.lang.String supid, java.lang.String email, byte[] file) throws java.rmi.RemoteException{
    if (payload == null)
      _initPayloadProxy();
    return payload.uploadFiling(test, agencyid, filerid, password, fax, supid, email, file);
  }
  
  
}
