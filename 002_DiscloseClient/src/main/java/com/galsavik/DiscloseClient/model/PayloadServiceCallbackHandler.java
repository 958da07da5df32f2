package com.galsavik.DiscloseClient.model;

/**
 *  PayloadServiceCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class PayloadServiceCallbackHandler{



    /**
     * All receive methods default to empty bodies. A subclass overrides only the operations and
     * outcomes it cares about, and results or errors it does not handle are dropped.
     */
    protected Object clientData;

    /**
    * User can pass in any object that needs to be accessed once the NonBlocking
    * Web service call is finished and appropriate method of this CallBack is called.
    * @param clientData Object mechanism by which the user can pass in user data
    * that will be avilable at the time this callback is called.
    */
    public PayloadServiceCallbackHandler(Object clientData){
        // Kept as given, so the callbacks can reach the caller's context.
        this.clientData = clientData;
    }

    /**
    * Please use this constructor if you don't want to set any clientData
    */
    public PayloadServiceCallbackHandler(){
        // With this constructor, getClientData returns null.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        // Returns the object passed to the constructor, for use inside the callbacks.
        return clientData;
     }

        
           /**
            * call back method for getStatus method
            * override this method for handling normal response from getStatus operation
            */
           public void receiveResultgetStatus(
                    com.galsavik.DiscloseClient.model.PayloadServiceStub.GetStatusResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from getStatus operation
           */
            public void receiveErrorgetStatus(java.lang.Exception e) {
            }
                
           /**
            * call back method for uploadFiling method
            * override this method for handling normal response from uploadFiling operation
            */
           public void receiveResultuploadFiling(
                    com.galsavik.DiscloseClient.model.PayloadServiceStub.UploadFilingResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from uploadFiling operation
           */
            public void receiveErroruploadFiling(java.lang.Exception e) {
            }
                
           /**
            * call back method for getFile method
            * override this method for handling normal response from getFile operation
            */
           public void receiveResultgetFile(
                    com.galsavik.DiscloseClient.model.PayloadServiceStub.GetFileResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from getFile operation
           */
            public void receiveErrorgetFile(java.lang.Exception e) {
            }
                


}
