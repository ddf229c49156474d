/*
 * Turns an exchange response into a user-facing error string, or null when the call succeeded with
 * HTTP 200. A null response gets the backend-communication string, and 401 or 403 get the
 * suspended-user string from app resources. Any other code passes the server's own message
 * through, which may itself be null.
 */
package com.taldador.client;

import java.net.HttpURLConnection;

import com.ixderia.billing.rest.dto.response.ExchangeResponse;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;

public class ExchangeErrorMapper {
    
    public static String toErrorMessage(ExchangeResponse exchangeResponse){
        
        String message = null;
        if(exchangeResponse == null){
            message = SecureEmailApplication.getInstance().getString(R.string.error_backend_communication);
        }else{
            switch(exchangeResponse.responseCode){
                case HttpURLConnection.HTTP_OK:
                    message = null;
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    message = SecureEmailApplication.getInstance().getString(R.string.suspended_user_response_create_key);
                    break;
                default:
                    message = exchangeResponse.message;
                    break;
            } 
        }
        
        return message;
    }
    
}
