/*
 * Remote upload service: a status query, and an upload that sends filer credentials, options and
 * the filing bytes and returns the server's string.
 */
package com.galsavik.DiscloseClient.model;

public interface Payload extends java.rmi.Remote {
    public java.lang.String getStatus() throws java.rmi.RemoteException;
    public java.lang.String uploadFiling(java.lang.String test, java.lang.String agencyid, java.lang.String filerid, java.lang.String password, java.lang.String fax, java.lang.String supid, java.lang.String email, byte[] file) throws java.rmi.RemoteException;
}
