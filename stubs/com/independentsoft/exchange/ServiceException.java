// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String responseCode;
    private final String xmlMessage;
    private final String requestBody;

    public ServiceException(String message, String xmlMessage, String requestBody) {
        super(message);
        this.responseCode = "";
        this.xmlMessage = xmlMessage;
        this.requestBody = requestBody;
    }

    ServiceException(String message, String responseCode) {
        super(message);
        this.responseCode = responseCode;
        // The XML error text is built here from the message and code; no server reply lies behind
        // it.
        this.xmlMessage = "<ResponseMessage ResponseClass=\"Error\"><MessageText>" + message
                + "</MessageText><ResponseCode>" + responseCode + "</ResponseCode></ResponseMessage>";
        this.requestBody = null;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getXmlMessage() {
        return xmlMessage;
    }

    public String getRequestBody() {
        return requestBody;
    }
}
