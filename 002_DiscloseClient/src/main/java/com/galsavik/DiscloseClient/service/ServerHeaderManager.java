/*
 * Parses a newline-separated header text entirely in its constructor, and the getters then expose
 * the results. It takes the server user from the first line containing "DISCLOSE:". It checks
 * whether any "Entity:" line names the given agency. It gathers the lines between key delimiter
 * lines into serverKey. Unmatched searches leave the empty-string and false defaults.
 */
package com.galsavik.DiscloseClient.service;

import org.apache.log4j.Logger;

public class ServerHeaderManager {

	private String serverUser = "";
	private boolean isServerVerified =false;
        private boolean isAgencyVerified = false;
	private String serverKey = "";
        /**
         * Shares DiscloseClient's logger, so the level set here also changes DiscloseClient's
         * logging.
         */
        private static Logger logger = Logger.getLogger(DiscloseClient.class);
	
	public ServerHeaderManager(String header,String agency)
	{
                // Copies the current level, so a -debug parsed earlier makes the debug output
                // below visible.
                logger.setLevel(DiscloseClient.logLevel);
		logger.debug("Searching Header for ServerUser");
		String[] headerArray = header.split("\n");
		for(int i=0; i<headerArray.length;i++)
		{
			if(headerArray[i].contains("DISCLOSE:"))
			{
				String[] tmp = headerArray[i].split(": ");
				// The user is the text after the first ": ", so "DISCLOSE: abc " gives "abc".
				setServerUser(tmp[1].trim());
				setServerVerified(true);
				break;
			}
		}
                for(int i=0; i<headerArray.length;i++)
                {
                        if(headerArray[i].contains("Entity:"))
                        {
                                // Splits on single whitespace characters, so "Entity: ABC" yields
                                // "ABC" at index 1 to compare with agency; the first matching line
                                // ends the search.
                                String[] tmp = headerArray[i].split("\\s");
                                if(tmp[1].trim().equals(agency))
                                {
					logger.debug("Agency Found: " + tmp[1].trim());
                                        setAgencyVerified(true);
                                        break;
                                }
                        }
                }

		logger.debug("Searching Header for PubKey");
                //A boolean switch lets the loop capture the lines between the key delimiters, both included.
		String keyDelim1 = "Y-----";
		String keyDelim2 = "K-----";
                boolean keyFound = false;
		for(int j=0; j<headerArray.length;j++)
		{
                        // Each delimiter line flips capture. An opening delimiter is added by the
                        // check below once capture is on, and a closing one is added here after
                        // capture turns off, so both ends are kept. Lines [a, "xY-----", b,
                        // "yK-----", c] give "xY-----\r\nb\r\nyK-----\r\n", and several blocks are
                        // concatenated.
                        if (headerArray[j].endsWith(keyDelim1) || headerArray[j].endsWith(keyDelim2)){
                                keyFound = !keyFound;
                                if(!keyFound)
                                        serverKey += headerArray[j]+"\r\n";
                        }
                        if(keyFound){
                                serverKey += headerArray[j]+"\r\n";
                        }
                }
	}

	private void setServerUser(String serverUser) {
		this.serverUser = serverUser;
	}

	public String getServerUser() {
		return serverUser;
	}

	private void setServerVerified(boolean isServerVerified) {
		this.isServerVerified = isServerVerified;
	}

	public boolean isServerVerified() {
		return isServerVerified;
	}

	private void setAgencyVerified(boolean isAgencyVerified) {
                this.isAgencyVerified = isAgencyVerified;
        }

        public boolean isAgencyVerified() {
                return isAgencyVerified;
        }

	public String getServerKey() {
		return serverKey;
	}

}
