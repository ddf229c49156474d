package com.ixderia.billing.rest.dto.response;

/**
 * Base of the bodies the account service answers with; the converter fills their fields from
 * JSON.
 */
public abstract class JsonResponse {
}
