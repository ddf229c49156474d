package com.ixderia.billing.rest.dto.request;

/**
 * Base of the bodies sent to the account service; the converter writes their fields as JSON.
 */
public abstract class JsonRequest {
}
