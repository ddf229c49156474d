package com.ixderia.billing.client;

import static com.ixderia.billing.rest.ServiceFactory.createExchangeService;

import com.ixderia.billing.AppIdentity;
import com.ixderia.billing.BaseClient;
import com.ixderia.billing.host.HostResolver;
import com.ixderia.billing.net.HostAddress;
import com.ixderia.billing.rest.ErrorParser;
import com.ixderia.billing.rest.dto.request.ExchangePhoto;
import com.ixderia.billing.rest.dto.request.PublishKey;
import com.ixderia.billing.rest.dto.response.ApiError;
import com.ixderia.billing.rest.dto.response.ExchangeResponse;
import com.ixderia.billing.rest.dto.response.ExchangeStatus;
import com.taldador.client.OAuthClient;

import java.util.List;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;

/**
 * Mailbox calls of the account service. The first call runs the OAuth exchange with the user's
 * credentials on the same host; every call is then signed with the access token. The app name is
 * the consumer key and the app id the consumer secret.
 */
public class ExchangeStatusClient extends BaseClient {
    private final AppIdentity identity;
    private final String user;
    private final String password;

    private OAuthClient oauthClient;
    private String baseUrl;

    public ExchangeStatusClient(AppIdentity identity, String user, String password) {
        this.identity = identity;
        this.user = user;
        this.password = password;
    }

    /**
     * Status of the user's own mailbox.
     */
    public Observable<ExchangeStatus> fetchStatus() {
        return authorize("GET", "exchange/status")
                .flatMap(header -> createExchangeService(baseUrl).fetchStatus(header));
    }

    /**
     * Emits one status for each upn the service answers for.
     */
    public Observable<ExchangeStatus> requestStatus(final List<String> upns) {
        return authorize("POST", "exchange/status")
                .flatMap(header -> createExchangeService(baseUrl).requestStatus(header, upns))
                .flatMap(Observable::from);
    }

    public Observable<ExchangeResponse> send(String appName, String displayName, String email, String key) {
        final PublishKey publishKey = new PublishKey.Builder()
                .setAppName(appName)
                .setDisplayName(displayName)
                .setEmail(email)
                .setKey(key)
                .build();
        return authorize("POST", "exchange/key")
                .flatMap(header -> createExchangeService(baseUrl).publishKey(header, publishKey))
                .onErrorResumeNext(ExchangeStatusClient::toResponse);
    }

    public Observable<ExchangeResponse> uploadPhoto(Observable<ExchangePhoto> request) {
        return request
                .flatMap(photo -> authorize("POST", "exchange/photo")
                        .flatMap(header -> createExchangeService(baseUrl).uploadPhoto(header, photo)))
                .onErrorResumeNext(ExchangeStatusClient::toResponse);
    }

    public Observable<ExchangeResponse> deletePhoto() {
        return authorize("DELETE", "exchange/photo")
                .flatMap(header -> createExchangeService(baseUrl).deletePhoto(header))
                .onErrorResumeNext(ExchangeStatusClient::toResponse);
    }

    // Deferred to subscription, so the blocking OAuth requests run on the caller's scheduler and
    // their OAuthException arrives through onError.
    private Observable<String> authorize(final String method, final String path) {
        return Observable.fromCallable(() -> {
            synchronized (ExchangeStatusClient.this) {
                if (oauthClient == null) {
                    HostAddress address = HostResolver.resolveAddress(getHostAddress(user));
                    baseUrl = String.format("https://%s/api.php/", address);
                    oauthClient = new OAuthClient("https", address.getHost(),
                            String.valueOf(address.getPort() > 0 ? address.getPort() : 443),
                            identity.getAppName(), identity.getAppId());
                }
                oauthClient.authorize(user, password);
                return oauthClient.getAuthorizationHeader(method, baseUrl + path, null);
            }
        });
    }

    /**
     * A refused request, such as 403 for a suspended mailbox, becomes a response carrying its
     * code and the service's message. Other errors pass on.
     */
    private static Observable<ExchangeResponse> toResponse(Throwable error) {
        if (!(error instanceof HttpException)) {
            return Observable.error(error);
        }
        ApiError apiError = ErrorParser.parseApiError(error);
        ExchangeResponse response = new ExchangeResponse();
        response.responseCode = apiError.responseCode;
        response.message = apiError.message;
        return Observable.just(response);
    }
}
