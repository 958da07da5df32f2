/*
 * JAX-RPC service that hands out Payload ports at the default or a given address, and reports the
 * default address.
 */
package com.galsavik.DiscloseClient.model;

public interface PayloadService extends javax.xml.rpc.Service {
    public java.lang.String getPayloadAddress();

    public Payload getPayload() throws javax.xml.rpc.ServiceException;

    public Payload getPayload(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
